/*
 * Keeps one alarm armed for the next prayer prelude, which starts its audio duration before the
 * adhan. reschedule gets the next start from PreludePlan and saves its token, start, adhan time
 * and prayer in Store prefs, then arm sets the alarm clock. receive checks each broadcast against
 * those saved values and plans the following prelude. It then records an active azan session and
 * starts AzanPlaybackService.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.UserManager
import java.time.Instant
import java.util.UUID

class PreludeEngine(private val context: Context) {
    private val sharedPrefs = Store(context).prefs
    private val alarm = context.getSystemService(AlarmManager::class.java)

    /**
     * PendingIntent matching ignores extras, so pending() with defaults finds the armed alarm for
     * cancel, and FLAG_UPDATE_CURRENT lets a new arm replace the previous extras.
     */
    private fun pending(token: String = "", at: Long = 0, prayerAt: Long = 0, prayer: Int = 0): PendingIntent =
        PendingIntent.getBroadcast(context, 836, Intent(context, AzanReceiver::class.java).setAction("AZAN_PRELUDE")
            .putExtra("token", token).putExtra("at", at).putExtra("prayerAt", prayerAt).putExtra("prayer", prayer), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun reschedule(now: Long, invalidate: Boolean) {
        val settings = AzanPrefs(context)
        // The alarm and the token are dropped here, so any broadcast already in flight fails
        // receive's token match.
        if (!settings.enabled || !CombinedContent.exact(context)) {
            alarm.cancel(pending())
            sharedPrefs.edit().remove("azan.prelude.token").remove("azan.prelude.at").commit()
            return
        }
        val durations = settings.selected
            .associateWith { AudioDurations.prelude(context, it) }
            .filterValues { duration -> duration > 0 }
        val oldAt = sharedPrefs.getLong("azan.prelude.at", 0)
        val oldPrayerAt = sharedPrefs.getLong("azan.prelude.prayerAt", 0)
        val oldPrayer = sharedPrefs.getInt("azan.prelude.prayer", -1)
        val oldToken = sharedPrefs.getString("azan.prelude.token", null)
        // A saved plan whose start has passed but is still within the two-minute timely window is
        // re-armed for now + 100 ms, so it is delivered almost at once instead of skipped.
        if (!invalidate && oldToken != null && oldPrayer in durations && PreludePlan.timely(now, oldAt, oldPrayerAt)) {
            arm(oldToken, oldAt, oldPrayerAt, oldPrayer, now + 100)
            return
        }
        val data = CalendarData(context)
        val moment = PreludePlan.next(now, data.zone(), durations, data::prayers)
        if (moment == null) {
            alarm.cancel(pending())
            sharedPrefs.edit().remove("azan.prelude.token").remove("azan.prelude.at").commit()
            return
        }
        // The token is kept only when the plan is unchanged, so the Diagnostics line below is
        // written only for a new plan.
        val token = if (!invalidate && oldAt == moment.at && oldPrayer == moment.prayer && oldToken != null) oldToken else UUID.randomUUID().toString()
        val saved = sharedPrefs.edit()
            .putString("azan.prelude.token", token)
            .putLong("azan.prelude.at", moment.at)
            .putLong("azan.prelude.prayerAt", moment.prayerAt)
            .putInt("azan.prelude.prayer", moment.prayer)
            .commit()
        check(saved)
        arm(token, moment.at, moment.prayerAt, moment.prayer, moment.at)
        if (token != oldToken) Diagnostics.record(
            context,
            "Prelude scheduled: prayer=${moment.prayer} durationMs=${moment.duration} start=${Instant.ofEpochMilli(moment.at)} adhan=${Instant.ofEpochMilli(moment.prayerAt)}"
        )
    }

    private fun arm(token: String, at: Long, prayerAt: Long, prayer: Int, delivery: Long) {
        val open = PendingIntent.getActivity(context, 836, Intent(context, AzanSettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        alarm.setAlarmClock(AlarmManager.AlarmClockInfo(delivery, open), pending(token, at, prayerAt, prayer))
    }

    fun receive(intent: Intent, now: Long = System.currentTimeMillis()) {
        val token = intent.getStringExtra("token") ?: return
        val at = intent.getLongExtra("at", 0)
        val prayerAt = intent.getLongExtra("prayerAt", 0)
        val prayer = intent.getIntExtra("prayer", -1)
        // All four extras must equal the saved plan, so a broadcast from an older or replaced plan
        // is ignored.
        if (token != sharedPrefs.getString("azan.prelude.token", null) || at != sharedPrefs.getLong("azan.prelude.at", 0) || prayerAt != sharedPrefs.getLong("azan.prelude.prayerAt", 0) || prayer != sharedPrefs.getInt("azan.prelude.prayer", -1)) return
        if (now < at) return
        // Removing the token first makes reschedule's reuse branch fail, so the next prelude is
        // planned from now instead of re-arming this one.
        sharedPrefs.edit().remove("azan.prelude.token").remove("azan.prelude.at").commit()
        reschedule(now, false)
        val options = AzanPrefs(context)
        if (!options.enabled || prayer !in options.selected || AudioDurations.prelude(context, prayer) <= 0 || !PreludePlan.timely(now, at, prayerAt) ||
            !context.getSystemService(UserManager::class.java).isUserUnlocked()
        ) return
        // The last key has the same prayer:prayerAt form as PreludeMoment.key and blocks a second
        // playback for the same adhan.
        if (sharedPrefs.getString("azan.prelude.last", null) == "$prayer:$prayerAt") return
        if (AzanEngine(context).current(sharedPrefs.getString("azan.active", null))) return
        // The session is committed before the service starts, and the token passed to the service
        // is the one stored as azan.active.
        val committed = sharedPrefs.edit()
            .putString("azan.prelude.last", "$prayer:$prayerAt")
            .putString("azan.active", token)
            .putString("azan.active.phase", "prelude")
            .putInt("azan.active.prayer", prayer)
            .putLong("azan.active.at", prayerAt)
            .putLong("azan.active.until", prayerAt)
            .putBoolean("azan.active.test", false)
            .commit()
        check(committed)
        try {
            AzanStartup.hold(context, token)
            AndroidCompat.startService(context, Intent(context, AzanPlaybackService::class.java).putExtra("token", token))
            Diagnostics.record(context, "Prelude delivered: prayer=$prayer delayMs=${now - at}")
        } catch (e: Exception) {
            AzanEngine(context).completed(token)
            Diagnostics.record(context, "پخش دعای پیش از اذان", e)
        }
    }
}
