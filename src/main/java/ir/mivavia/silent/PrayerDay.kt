package ir.mivavia.silent

/**
 * A day's prayer times in minutes after local midnight, null where the sun never reaches the
 * angle: 0 fajr, 1 sunrise, 2 dhuhr, 3 sunset, 4 maghrib, 5 midnight, 6 asr, 7 isha.
 */
data class PrayerDay(val times: List<Int?>) {
    val sunrise: Int? get() = minute(1)
    fun minute(index: Int): Int? = times.getOrNull(index)
}
