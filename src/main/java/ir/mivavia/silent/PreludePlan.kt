/*
 * Picks the earliest prelude start among the given prayers and checks whether a start is still
 * recent enough to play.
 */
package ir.mivavia.silent

import java.time.LocalDate
import java.time.ZoneId

object PreludePlan {
    const val MAX_DURATION = 30 * 60 * 1000L

    fun next(
        now: Long,
        zone: ZoneId,
        durations: Map<Int, Long>,
        times: (LocalDate) -> PrayerDay
    ): PreludeMoment? = durations
        .filter { (prayer, duration) -> prayer in AzanPlan.prayers && duration in 1..MAX_DURATION }
        .mapNotNull { (prayer, duration) ->
            AzanPlan.next(now + duration, zone, setOf(prayer), times)
                ?.let { PreludeMoment(prayer, it.at, duration) }
        }
        .minByOrNull(PreludeMoment::at)

    /**
     * Example: with start 1,000,000 and adhan 1,600,000, now 1,100,000 is timely, but 1,120,001 is
     * not, being more than 120,000 ms late.
     */
    fun timely(now: Long, start: Long, prayerAt: Long): Boolean =
        now >= start && now < prayerAt && now - start <= 2 * 60 * 1000L
}
