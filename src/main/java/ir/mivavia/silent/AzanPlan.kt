/*
 * Finds the next selected adhan time and works out the countdown and lateness windows from it.
 */
package ir.mivavia.silent

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object AzanPlan {
    // PrayerDay indices of the five adhan times.
    val prayers = listOf(0, 2, 6, 4, 7)
    val names = mapOf(
        0 to "اذان صبح",
        2 to "اذان ظهر",
        4 to "اذان مغرب",
        6 to "اذان عصر",
        7 to "اذان عشا",
    )

    /**
     * Checks today plus the next seven days, skips prayers with no minute, and returns the
     * earliest moment strictly after now, or null. A minute of 330 becomes 05:30 in the zone.
     */
    fun next(now: Long, zone: ZoneId, selected: Set<Int>, times: (LocalDate) -> PrayerDay): AzanMoment? {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return (0L..7L).asSequence().flatMap { offset ->
            val date = today.plusDays(offset)
            val day = times(date)
            prayers.asSequence().filter { it in selected }.mapNotNull { prayer ->
                day.minute(prayer)?.let {
                    AzanMoment(prayer, date.atTime(it / 60, it % 60).atZone(zone).toInstant().toEpochMilli())
                }
            }
        }.filter { it.at > now }.minByOrNull { it.at }
    }

    fun countdown(now: Long, moment: AzanMoment?, lead: Int): Int? =
        moment?.let { val remaining = it.at - now
            // Lead is clamped to 1–30 minutes and minutes round up, so 61,000 ms left gives 2.
            // Zero or a past moment gives null.
            remaining.takeIf { it in 1..lead.coerceIn(1, 30) * 60_000L }
                ?.let { ((it + 59_999L) / 60_000L).toInt() } }

    fun timely(now: Long, at: Long): Boolean =
        now - at in 0L until 120_001L
}
