/*
 * Runs a one-off trial of the pre-adhan reminder. schedule stores a random token and a due time 15
 * s ahead, then arms an alarm-clock broadcast carrying that token. receive shows the reminder only
 * if the token still matches, and clears it so the test fires only once.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.UUID

object PreAdhanTest {
    fun preview(context: Context) {
        context.startActivity(Intent(context, PreAdhanAlertActivity::class.java).putExtra("preview", true).putExtra("prayer", -1))
    }

    fun schedule(context: Context) {
        // Each require throws IllegalArgumentException before anything is stored or armed.
        require(CombinedContent.exact(context)) { "ابتدا اجازهٔ زمان‌بندی دقیق را فعال کنید." }
        val notifications = context.getSystemService(NotificationManager::class.java)
        require(notifications.areNotificationsEnabled()) { "ابتدا اعلان‌های آسا را روشن کنید." }
        val token = UUID.randomUUID().toString()
        val at = System.currentTimeMillis() + 15_000
        val saved = Store(context).prefs.edit()
            .putString("pre.test.token", token)
            .putLong("pre.test.at", at)
            .commit()
        // commit writes synchronously, so a failed write throws here before the alarm is armed.
        check(saved)
        val broadcast = PendingIntent.getBroadcast(context, 838, Intent(context, AzanReceiver::class.java).setAction("PRE_ADHAN_TEST").putExtra("token", token), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        context.getSystemService(AlarmManager::class.java).setAlarmClock(AlarmManager.AlarmClockInfo(at, AlarmScreen.pending(context, 838, Intent(context, ReminderTextsActivity::class.java))), broadcast)
    }

    fun receive(context: Context, intent: Intent) {
        val prefs = Store(context).prefs
        val token = intent.getStringExtra("token") ?: return
        if (token != prefs.getString("pre.test.token", null)) return
        val delay = System.currentTimeMillis() - prefs.getLong("pre.test.at", 0)
        prefs.edit().remove("pre.test.token").remove("pre.test.at").commit()
        // The keys are cleared before this check, so a late delivery is dropped for good and
        // cannot retry; for example, one arriving 130,000 ms after the due time.
        if (delay !in 0L..120_000L) return
        PreAdhanReminders(context).notify(PreAdhanMoment(-1, System.currentTimeMillis() + 300_000, 5))
    }
}
