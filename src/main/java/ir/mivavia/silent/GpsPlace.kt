/*
 * Accepts only recent, plausible GPS fixes and saves an accepted place, keeping the current lunar
 * adjustment and recording source, accuracy and time.
 */
package ir.mivavia.silent

import android.content.Context
import android.location.Location
import android.os.SystemClock

/** Checks GPS fixes and stores the resulting place as the calendar location. */
object GpsPlace {
    fun usable(value: Location): Boolean {
        // Fix age in milliseconds; a fix 5 s old gives 5000 and passes, while a future timestamp
        // gives a negative age and fails.
        val age = (SystemClock.elapsedRealtimeNanos() - value.elapsedRealtimeNanos) / 1_000_000
        return value.latitude in -89.0..89.0 && value.longitude in -180.0..180.0 &&
            value.hasAccuracy() && value.accuracy in 0.1f..1000f && age in 0..30_000
    }

    fun save(c: Context, place: PrayerPlace, accuracy: Float, time: Long) {
        CalendarData(c).savePlace(place, CalendarData(c).lunarAdjust())
        Store(c).prefs.edit()
            .putString("calendar.locationSource", "gps")
            .putFloat("calendar.accuracy", accuracy)
            .putLong("calendar.locationTime", time)
            .apply()
    }
}
