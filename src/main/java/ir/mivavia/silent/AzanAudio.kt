/*
 * Lists the prelude and azan recitations by key and label, and turns a key into a raw audio
 * resource id. queue picks which playback list PrayerAlert should supply, based on the active
 * prayer, phase and test flag stored in preferences.
 */
package ir.mivavia.silent

import android.content.Context

object AzanAudio {
    val preludes = listOf(
        AzanTrack("salawat", "صلوات"),
        AzanTrack("dua_faraj", "دعای فرج؛ الهی عظم البلاء".replace("الهی", "اللهی")),
        AzanTrack("dua_hujjat", "دعای سلامتی امام زمان"),
        AzanTrack("dua_noor", "دعای نور"),
        AzanTrack("dua_sari", "دعای سریع\u200cالاجابه"))
    val tracks = listOf(
        AzanTrack("moazzenzadeh", "رحیم مؤذن\u200cزاده اردبیلی"),
        AzanTrack("salim", "سلیم مؤذن\u200cزاده اردبیلی"),
        AzanTrack("entezar", "روح\u200cالله کاظم\u200cزاده انتظار"),
        AzanTrack("aghaei", "آقایی"),
        AzanTrack("shakernejad", "حامد شاکرنژاد"),
        AzanTrack("mansouri", "کریم منصوری"),
        AzanTrack("aghati", "محمد آقاتی"),
        AzanTrack("ghalwash", "راغب مصطفی غلوش"))
    /**
     * The key becomes a resource name that getIdentifier looks up, returning 0 when there is no
     * match. For example, "salim" looks up "azan_salim", and a prelude key such as "dua_noor" is
     * used unchanged. An unknown key becomes "azan_null".
     */
    fun resource(c: Context, key: String) = c.resources.getIdentifier(when {
        key == "chime" -> "azan_chime"
        key == "salawat" -> "azan_salawat"
        preludes.any { it.key == key } -> key
        else -> "azan_${tracks.firstOrNull { it.key == key }?.key}"
    }, "raw", c.packageName)
    fun queue(c: Context): List<String> {
        val p = Store(c).prefs
        val alert = PrayerAlert(c, p.getInt("azan.active.prayer", 2))
        // The prelude phase wins over the test flag, and the main queue is the default.
        return when {
            p.getString("azan.active.phase", null) == "prelude" -> alert.preludeQueue()
            p.getBoolean("azan.active.test", false) -> alert.queue()
            else -> alert.mainQueue()
        }
    }
}
