/*
 * Finds the next occurrence of a repeating event after a given instant, keeping the anchor's local
 * time of day in the given zone. Daily and weekday rules scan Gregorian dates, while monthly and
 * yearly rules step through solar dates via CalendarMath; labels pairs with kinds by index.
 */
package ir.mivavia.silent

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

object Recurrence {
    val kinds = listOf("none", "daily", "weekly", "monthly", "yearly", "weekdays", "dates")
    val labels = listOf("\u06cc\u06a9\u200c\u0628\u0627\u0631", "هر روز", "هر هفته", "هر ماه شمسی", "هر سال شمسی", "روزهای دلخواه هفته", "\u062a\u0627\u0631\u06cc\u062e\u200c\u0647\u0627\u06cc \u0645\u0634\u062e\u0635")
    /**
     * Returns epoch millis, or null for "none", for an unknown kind, or when nothing is found
     * inside the search window.
     */
    fun next(anchor: Long, kind: String, zone: ZoneId, after: Long, weekdays: Set<Int> = emptySet(), dates: List<Long> = emptyList()): Long? {
        if (kind !in kinds || kind == "none") return null
        val base = Instant.ofEpochMilli(anchor).atZone(zone); val start = base.toLocalDate(); val clock = base.toLocalTime(); val current = Instant.ofEpochMilli(after).atZone(zone).toLocalDate()
        // Accepts a date only if its time is strictly after after and not before anchor.
        fun candidate(date: LocalDate): Long? = date.atTime(clock).atZone(zone).toInstant().toEpochMilli().takeIf { it > after && it >= anchor }
        // Entries in dates are epoch days; duplicates are dropped and the earliest valid one wins.
        if (kind == "dates") return dates.distinct().sorted().mapNotNull { candidate(LocalDate.ofEpochDay(it)) }.minOrNull()
        if (kind in listOf("daily", "weekly", "weekdays")) {
            for (offset in 0..14L) {
                // Scans 15 days from the later of the anchor's date and after's date. weekly
                // matches the anchor's weekday, and weekdays uses CalendarMath.weekday.
                val date = maxOf(start, current).plusDays(offset)
                if ((kind == "daily") || (kind == "weekly" && date.dayOfWeek == start.dayOfWeek) || (kind == "weekdays" && CalendarMath.weekday(date) in weekdays)) candidate(date)?.let { return it }
            }; return null
        }
        val solar = CalendarMath.solar(start); val today = CalendarMath.solar(maxOf(start, current))
        if (kind == "monthly") {
            // Months are counted as year*12+month-1. For example, solar 1403/12 gives 16847, and
            // offset 1 gives n=16848, which is year 1404, month 1.
            val first = maxOf(solar.year * 12 + solar.month - 1, today.year * 12 + today.month - 1)
            for (offset in 0..24) {
                val n = first + offset; val year = n / 12; val month = n % 12 + 1
                if (year !in 1..3176) return null
                // The day is clamped to the month's length, so day 31 falls on the last day of a
                // shorter month.
                candidate(CalendarMath.gregorian(SolarDate(year, month, solar.day.coerceAtMost(CalendarMath.days(year, month))))) ?.let { return it }
            }; return null
        }
        // Tries the anchor's solar month and day, clamped, in five consecutive years starting from
        // the later of the anchor's year and the current year.
        for (year in maxOf(solar.year, today.year)..maxOf(solar.year, today.year) + 4) {
            if (year !in 1..3176) return null
            val date = SolarDate(year, solar.month, solar.day.coerceAtMost(CalendarMath.days(year, solar.month)))
            candidate(CalendarMath.gregorian(date))?.let { return it }
        }; return null
    }
}
