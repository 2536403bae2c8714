/*
 * Computes the next occurrence of a daily or weekly reminder strictly after now, keeping the
 * original local time of day in the given zone.
 */
package ir.mivavia.silent

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

object ReminderMath {
    fun next(
        due: Long,
        repeat: String,
        zone: ZoneId,
        now: Long
    ): Long? {
        // Any other repeat value means the reminder does not recur.
        if (repeat != "daily" && repeat != "weekly") return null
        val start = Instant.ofEpochMilli(due).atZone(zone)
        val step = if (repeat == "daily") 1L else 7L
        val date = start.toLocalDate()
        val currentDate = Instant.ofEpochMilli(now)
            .atZone(zone).toLocalDate()
        // Jumps toward now in whole steps, taking at least one step; the loop then adds steps
        // until the result is past now. For example, weekly, due on day 0, now on day 10: 10/7=1
        // gives day 7, which is not after now, so the result is day 14.
        val days = ChronoUnit.DAYS.between(date, currentDate)
            .coerceAtLeast(0)
        var value: ZonedDateTime = start.plusDays(
            ((days / step).coerceAtLeast(1) * step)
        )
        while (value.toInstant().toEpochMilli() <= now) {
            value = value.plusDays(step)
        }
        return value.toInstant().toEpochMilli()
    }
}
