/*
 * Each property reads SharedPreferences again on every access, and nothing is cached.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.SharedPreferences

// Read-only view of the azan settings kept in Store's preferences.
class AzanPrefs(context: Context) {
    private val context = context
    val p: SharedPreferences = Store(context).prefs

    val enabled: Boolean get() = p.getBoolean("azan.enabled", false)
    val countdown: Boolean get() = p.getBoolean("azan.countdown", true)
    val screen: Boolean get() = p.getBoolean("azan.screen", false)
    val chime: Boolean get() = p.getBoolean("azan.chime", false)
    val voice: Boolean get() = p.getBoolean("azan.voice", false)
    val salawat: Boolean get() = p.getBoolean("azan.salawat", false)
    val blink: Boolean get() = p.getBoolean("azan.blink", true)
    val lead: Int get() = p.getInt("azan.lead", 10).coerceIn(1, 30)
    val selected: Set<Int> get() =
        AzanPlan.prayers.filter { p.getBoolean("azan.prayer.$it", it in setOf(0, 2, 4)) }.toSet()
    /**
     * These three build a PrayerAlert for each selected prayer and are true if any one has the
     * option on. With nothing selected they are false.
     */
    val alerts: Boolean get() = selected.any { PrayerAlert(context, it).alerts }
    val anyAudio: Boolean get() = selected.any { PrayerAlert(context, it).audio }
    val anyScreen: Boolean get() = selected.any { PrayerAlert(context, it).screen }
    val track: String get() = p.getString("azan.track", "moazzenzadeh")!!
}
