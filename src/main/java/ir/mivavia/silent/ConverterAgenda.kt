/*
 * Builds the bullet lines shown for one date. It lists calendar event titles, then day entries on
 * that date with their alarm time, then open reminders that fall within that day in the calendar's
 * zone. Duplicate lines are removed at the end.
 */
package ir.mivavia.silent

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ConverterAgenda {
    fun lines(c: Context, date: LocalDate): List<String> {
        val data = CalendarData(c)
        val lines = mutableListOf<String>()
        data.events(date).titles.filter(String::isNotBlank).forEach { lines += "• $it" }
        val entries = DayEntries.all(c)
        entries.filter { DayEntries.date(it, date) == date }.forEach {
            // Times are passed as minutes since midnight, so 14:30 becomes 870.
            lines += "• ${it.title}${if (it.alarm) " • ${Presentation.time(it.hour * 60 + it.minute, L.code(c))}" else ""}"
        }
        // Reminders whose id matches a day entry as note-<id> are skipped because that entry is
        // already listed.
        val noteIds = entries.map { "note-${it.id}" }.toSet()
        Reminders(c).items().filter { it.status != "done" && it.id !in noteIds }.forEach { item ->
            val zone = data.zone()
            val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // A reminder due on or after the start of the day uses its due time. Otherwise the
            // next occurrence is taken from the recurrence, searched from start - 1. Either time
            // must then fall before the next midnight to be listed.
            val next = if (item.due >= start) item.due else Recurrence.next(item.anchor, item.repeat, ZoneId.of(item.zone), start - 1, item.weekdays, item.dates)
            if (next != null && next in start until end) {
                val time = Instant.ofEpochMilli(next).atZone(zone)
                lines += "• ${item.title} • ${Presentation.time(time.hour * 60 + time.minute, L.code(c))}"
            }
        }
        return lines.distinct()
    }
}
