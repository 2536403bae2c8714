package ir.mivavia.silent

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer times by the method of Tehran's Institute of Geophysics: fajr at 17.7° below the horizon,
 * maghrib 4.5°, isha 14°, asr at shadow factor 1, sunrise and sunset at 0.833°, midnight halfway
 * from sunset to the next fajr; the sun's position from the standard low-precision formulas.
 */
object PrayerMath {
    private const val FAJR = 17.7
    private const val MAGHRIB = 4.5
    private const val ISHA = 14.0
    private const val HORIZON = 0.833

    fun time(minutes: Int?): String = Presentation.time(minutes, "fa")

    fun day(date: LocalDate, latitude: Double, longitude: Double, zone: ZoneId): PrayerDay {
        val offset = zone.rules.getOffset(date.atTime(12, 0)).totalSeconds / 3600.0
        val sun = Sun(date, latitude, longitude)
        val fajr = sun.angle(FAJR, 5.0, before = true)
        val sunrise = sun.angle(HORIZON, 6.0, before = true)
        val dhuhr = sun.noon(12.0)
        val sunset = sun.angle(HORIZON, 18.0, before = false)
        val maghrib = sun.angle(MAGHRIB, 18.0, before = false)
        val asr = sun.asr(13.0)
        val isha = sun.angle(ISHA, 18.0, before = false)
        val nextFajr = Sun(date.plusDays(1), latitude, longitude).angle(FAJR, 5.0, before = true)
        val midnight = if (sunset != null && nextFajr != null) sunset + (nextFajr + 24 - sunset) / 2 else null
        val local = { hours: Double? -> hours?.let { Math.floorMod(((it + offset - longitude / 15) * 60).roundToInt(), 1440) } }
        return PrayerDay(listOf(fajr, sunrise, dhuhr, sunset, maghrib, midnight, asr, isha).map(local))
    }

    /** Times in hours of universal time plus longitude/15, found from a first guess in one refinement. */
    private class Sun(date: LocalDate, latitude: Double, longitude: Double) {
        private val julian = date.toEpochDay() + 2440587.5 - longitude / 360
        private val lat = Math.toRadians(latitude)

        // Declination (radians) and equation of time (hours) at a fraction of the day.
        private fun position(portion: Double): Pair<Double, Double> {
            val d = julian + portion - 2451545.0
            val g = Math.toRadians(357.529 + 0.98560028 * d)
            val q = 280.459 + 0.98564736 * d
            val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
            val e = Math.toRadians(23.439 - 0.00000036 * d)
            val ra = Math.toDegrees(atan2(cos(e) * sin(l), cos(l))) / 15
            return asin(sin(e) * sin(l)) to hours(q / 15 - hours(ra))
        }

        private fun hours(h: Double) = ((h % 24) + 24) % 24

        fun noon(guess: Double) = hours(12 - position(guess / 24).second)

        /** When the sun is [depth] degrees below the horizon, before or after noon. */
        fun angle(depth: Double, guess: Double, before: Boolean): Double? = at(-Math.toRadians(depth), guess, before)

        fun asr(guess: Double): Double? {
            val declination = position(guess / 24).first
            return at(atan(1 / (1 + tan(abs(lat - declination)))), guess, before = false)
        }

        private fun at(altitude: Double, guess: Double, before: Boolean): Double? {
            var time: Double? = guess
            repeat(2) {
                val t = time ?: return null
                val declination = position(t / 24).first
                val cosine = (sin(altitude) - sin(declination) * sin(lat)) / (cos(declination) * cos(lat))
                if (cosine !in -1.0..1.0) return null
                val span = Math.toDegrees(acos(cosine)) / 15
                time = noon(t) + if (before) -span else span
            }
            return time
        }
    }
}
