/*
 * Keeps at most one pre-adhan alert per prayer as a JSON entry in shared preferences, and builds
 * the intent that opens its screen. record writes the alert once and hands back the stored one
 * while it is still live. current reads it back only while the key matches and its "until" time
 * lies ahead. dismiss and cancelInactive stop the reminder sound, delete the entry and cancel the
 * prayer's notification.
 */
package ir.mivavia.silent

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import org.json.JSONObject

object PreAdhanAlert {
    fun key(m: PreAdhanMoment): String = "pre:${m.key}"

    fun record(c: Context, m: PreAdhanMoment, title: String, subtitle: String): JSONObject {
        // A live alert with the same key is returned unchanged, so repeated calls keep the first
        // chosen message instead of drawing a new one.
        current(c, m.prayer, key(m))?.also { return it }
        val alert = JSONObject().put("key", key(m)).put("prayer", m.prayer)
            .put("minutes", m.minutes).put("until", m.prayerAt)
            .put("title", title).put("subtitle", subtitle)
            .put("text", PreAdhanMessages.choose(c, m.prayer))
        // commit writes synchronously, so a current call made right after already sees the new
        // entry.
        Store(c).prefs.edit().putString("pre.alert.${m.prayer}", alert.toString()).commit()
        return alert
    }

    /**
     * A missing entry, a parse failure or a missing field all yield null. An expired or other-key
     * entry is also null but stays stored.
     */
    fun current(c: Context, prayer: Int, key: String?): JSONObject? = runCatching {
        val saved = Store(c).prefs.getString("pre.alert.$prayer", null) ?: return@runCatching null
        JSONObject(saved).takeIf {
            it.getString("key") == key && it.getLong("until") > System.currentTimeMillis()
        }
    }.getOrNull()

    fun intent(c: Context, prayer: Int, key: String): Intent =
        Intent(c, PreAdhanAlertActivity::class.java)
            .setData(Uri.parse("asa://pre-alert/$key"))
            .putExtra("prayer", prayer).putExtra("key", key)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun pending(c: Context, m: PreAdhanMoment): PendingIntent =
        AlarmScreen.pending(c, 0, intent(c, m.prayer, key(m)))

    fun dismiss(c: Context, prayer: Int, key: String?) {
        if (key == null) return
        ReminderAlarm.stop(c, key)
        // The sound stops whatever happens, but the entry and notification are removed only while
        // the stored alert is still live for this key.
        if (current(c, prayer, key) != null) {
            Store(c).prefs.edit().remove("pre.alert.$prayer").commit()
            c.getSystemService(NotificationManager::class.java)
                .cancel("pre-adhan:$prayer", 837)
        }
    }

    fun cancelInactive(c: Context, prayer: Int, minutes: Set<Int>) {
        val p = Store(c).prefs
        // Unlike current, this ignores key and expiry and acts on whatever entry is stored.
        val alert = runCatching {
            JSONObject(p.getString("pre.alert.$prayer", null) ?: return@runCatching null)
        }.getOrNull() ?: return
        // The alert survives while its minute offset is still in the given set. A missing
        // "minutes" field reads as 0.
        if (alert.optInt("minutes") in minutes) return
        ReminderAlarm.stop(c, alert.getString("key"))
        p.edit().remove("pre.alert.$prayer").commit()
        c.getSystemService(NotificationManager::class.java)
            .cancel("pre-adhan:$prayer", 837)
    }
}
