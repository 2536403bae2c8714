/*
 * Keeps a daily target and count per dhikr id in preferences, with each count tagged by its epoch
 * day so it reads as zero once the day changes. change adds a delta, clamps it, and reports the
 * first crossing of the target that day; callers can then call signal.
 */
package ir.mivavia.silent

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object DhikrGoals {
    fun target(c: Context, id: String): Int = Store(c).prefs.getInt("dhikr.goal.$id", 0)
    private fun day(c: Context): Long = CalendarData(c).today().toEpochDay()
    fun progress(c: Context, id: String): Long {
        val p = Store(c).prefs; val d = day(c)
        // A count from an earlier day reads as 0 without being erased; the next change overwrites
        // it.
        return if (p.getLong("dhikr.day.$id", Long.MIN_VALUE) == d) p.getLong("dhikr.daily.$id", 0L) else 0L
    }
    fun save(c: Context, id: String, target: Int) {
        require(target in 0..999_999); check(Store(c).prefs.edit().putInt("dhikr.goal.$id", target).commit())
    }
    fun reset(c: Context, id: String) {
        // Removing the alert marker lets the goal fire again later the same day.
        check(Store(c).prefs.edit().putLong("dhikr.daily.$id", 0).putLong("dhikr.day.$id", day(c)).remove("dhikr.alert.$id").commit())
    }
    @Synchronized
    fun change(c: Context, id: String, delta: Long): Boolean {
        // Example: target 33, stored 30, delta 5 gives after 35 and reached true; a total below 0
        // clamps to 0.
        val p = Store(c).prefs; val d = day(c); val before = progress(c, id); val after = (before + delta).coerceIn(0, 999_999); val t = target(c, id)
        // The goal alert fires only once per day, when the count first crosses the target
        val reached = t > 0 && before < t && after >= t && p.getLong("dhikr.alert.$id", Long.MIN_VALUE) != d
        val e = p.edit().putLong("dhikr.day.$id", d).putLong("dhikr.daily.$id", after)
        if (reached) e.putLong("dhikr.alert.$id", d)
        check(e.commit()); return reached
    }
    fun signal(c: Context) {
        runCatching {
            // Vibration failures are swallowed, so the sound still plays.
            c.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 240, 120, 240), -1))
        }
        ShortAudio(c).play("dhikr_goal")
    }
}
