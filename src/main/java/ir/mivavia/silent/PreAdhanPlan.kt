package ir.mivavia.silent

import java.time.LocalDate
import java.time.ZoneId

/** Decides the next scheduled pre-adhan moments. Pure; the caller supplies the clock, the zone and the
 *  day’s prayer times.
 *
 *  [offsets] maps a prayer index to the lead times picked for it. The result is all moments sharing the
 *  earliest instant, so coincident lead times come back together. */
object PreAdhanPlan {

    /** Upper bound for a single accepted lead time, in minutes (one week). */
    const val MAX_MINUTES = 7 * 24 * 60

    /** The pre-adhan moments at the earliest upcoming instant, sorted by prayer and then by lead time. */
    fun next(
        now: Long,
        zone: ZoneId,
        offsets: Map<Int, List<Int>>,
        times: (LocalDate) -> PrayerDay,
    ): List<PreAdhanMoment> {
        // Prayer days looked up once per date across all lead times.
        val days = LinkedHashMap<LocalDate, PrayerDay>()
        // Duplicate lead times are dropped, and zero, negative or over-a-week leads are ignored.
        // Each search starts at now plus the lead, so a 10-minute lead at 12:00 looks for adhans
        // from 12:10 on.
        val candidates = offsets.flatMap { (prayer, picked) ->
            picked.distinct().filter { it in 1..MAX_MINUTES }.mapNotNull { minutes ->
                AzanPlan.next(now + minutes * 60_000L, zone, setOf(prayer)) { date ->
                    days.getOrPut(date) { times(date) }
                }?.let { PreAdhanMoment(prayer, it.at, minutes) }
            }
        }
        // No usable lead time or no adhan found gives an empty list.
        val earliest = candidates.minOfOrNull { it.at } ?: return emptyList()
        return candidates.filter { it.at == earliest }.sortedWith(compareBy({ it.prayer }, { it.minutes }))
    }

    /** Whether [m] is due now: at most two minutes past its instant, and still before the prayer's adhan. */
    fun timely(now: Long, m: PreAdhanMoment): Boolean {
        // Negative means not yet due. The window 0..120000 ms is inclusive: at 12:00, 12:02:00 is
        // timely and 12:02:01 is not.
        val overdue = now - m.at
        // With a one-minute lead the two-minute window would reach past the adhan, so this cuts it
        // off there.
        return overdue in 0..120_000 && now < m.prayerAt
    }
}
