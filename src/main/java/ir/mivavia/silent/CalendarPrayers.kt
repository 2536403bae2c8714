/*
 * Wraps CalendarData as a date-to-PrayerDay function by handing every date to calendar.prayers.
 */
package ir.mivavia.silent

import java.time.LocalDate

internal class CalendarPrayers(private val calendar: CalendarData) : (LocalDate) -> PrayerDay { override fun invoke(date: LocalDate) = calendar.prayers(date) }
