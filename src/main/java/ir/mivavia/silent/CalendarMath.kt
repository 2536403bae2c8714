/*
 * Converts dates between the Gregorian calendar and the solar calendar, and also between Gregorian
 * dates and a lunar calendar, and formats both as text. Solar conversion depends on start, which
 * finds the first day of a solar year by counting leap years between break years. gregorian and
 * solar then measure days from that point using fixed month lengths. Lunar dates come from the
 * anchors table of month starts inside solar 1405 and fall back to the JDK's HijrahDate outside
 * that range; fromLunar inverts lunar by searching nearby days. Because anchors is built through
 * gregorian, it relies on breaks being initialized before it in this object.
 */
package ir.mivavia.silent

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

object CalendarMath {
    val months = listOf(
        "فروردین",
        "اردیبهشت",
        "خرداد",
        "تیر",
        "مرداد",
        "شهریور",
        "مهر",
        "آبان",
        "آذر",
        "دی",
        "بهمن",
        "اسفند"
    )

    val lunarMonths = listOf(
        "محرم",
        "صفر",
        "ربیع‌الاول",
        "ربیع‌الثانی",
        "جمادی‌الاول",
        "جمادی‌الثانی",
        "رجب",
        "شعبان",
        "رمضان",
        "شوال",
        "ذی‌القعده",
        "ذی‌الحجه"
    )

    val weekdays = listOf(
        "شنبه",
        "یکشنبه",
        "دوشنبه",
        "سه‌شنبه",
        "چهارشنبه",
        "پنجشنبه",
        "جمعه"
    )

    // Break years of the solar leap-year cycles
    private val breaks = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181,
        1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178
    )

    // Gregorian date of the first day of the given solar year
    fun start(year: Int): LocalDate {
        // Only years 1 to 3177 are accepted, so solar, gregorian and lunar throw for dates outside
        // this range.
        require(year in 1..3177)
        val gy = year + 621
        var leapJ = -14
        var previous = breaks[0]
        var jump = 0
        // Walks the break years in order, adding the leap years of each whole cycle that ends at
        // or before year; jump is left holding the length of the cycle that contains year.
        for (next in breaks.drop(1)) {
            jump = next - previous
            if (year < next) break
            // Every full 33 years adds 8 leap years, and the leftover years add one per 4.
            leapJ += (jump / 33) * 8 + (jump % 33) / 4
            previous = next
        }
        var n = year - previous
        // Counts the leap years from the start of the containing cycle up to this year, using the
        // same 8-per-33 rule.
        leapJ += (n / 33) * 8 + ((n % 33) + 3) / 4
        // One extra leap year is added when the containing cycle leaves a remainder of 4 and the
        // year falls four years before the cycle's end.
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        // This counts Gregorian leap days, and the difference between the two counts moves the
        // first day away from March 20.
        val leapG = gy / 4 - ((gy / 100) + 1) * 3 / 4 - 150
        return LocalDate.of(gy, 3, 20 + leapJ - leapG)
    }

    fun days(year: Int, month: Int): Int {
        require(month in 1..12)
        // The six 31-day months total 186 days and the five 30-day months total 150, so the last
        // month gets the year length minus 336, which is 29 or 30.
        return when {
            month <= 6 -> 31
            month <= 11 -> 30
            else -> (ChronoUnit.DAYS.between(start(year), start(year + 1)) - 336).toInt()
        }
    }

    fun gregorian(s: SolarDate): LocalDate {
        require(s.month in 1..12 && s.day in 1..days(s.year, s.month))
        // Gives the day offset from the year's start. For example, month 7, day 1 gives
        // (7-7)*30+186+0 = 186.
        val n = (if (s.month <= 6) (s.month - 1) * 31 else (s.month - 7) * 30 + 186) + s.day - 1L
        return start(s.year).plusDays(n)
    }

    fun solar(date: LocalDate): SolarDate {
        var y = date.year - 621
        // The solar year begins in March, so earlier dates belong to the previous year; a January
        // date of Gregorian year g maps to solar year g-622.
        if (date < start(y)) y -= 1
        val n = ChronoUnit.DAYS.between(start(y), date).toInt()
        // Offsets below 186 fall in the 31-day months: n=185 gives month 6, day 31, and n=186
        // gives month 7, day 1.
        return if (n < 186) SolarDate(y, n / 31 + 1, n % 31 + 1)
        else SolarDate(y, (n - 186) / 30 + 7, (n - 186) % 30 + 1)
    }

    /**
     * DayOfWeek runs from Monday=1 to Sunday=7, so this maps Saturday to 0 and Friday to 6,
     * matching the order of weekdays.
     */
    fun weekday(date: LocalDate): Int = (date.dayOfWeek.value + 1) % 7

    fun title(date: LocalDate): String {
        val s = solar(date)
        return "${weekdays[weekday(date)]} ${Core.fa(s.day)} ${months[s.month - 1]} ${Core.fa(s.year)}"
    }

    fun short(date: LocalDate): String {
        val s = solar(date)
        return Core.fa("${s.year}/${s.month}/${s.day}")
    }

    fun lunar(date: LocalDate, adjust: Int = 0): LunarDate {
        // adjust shifts the date by at most three days either way; larger values are clamped.
        val shifted = date.plusDays(adjust.coerceIn(-3, 3).toLong())
        val first = anchors.first().first
        val end = start(1406)
        // Inside the table, the last anchor on or before the date gives the month, and the day
        // count is measured from it. The final month may run three days past the end of solar
        // 1405, but those days and any adjusted result are not marked official.
        if (shifted >= first && shifted < end.plusDays(3)) {
            val anchor = anchors.last { it.first <= shifted }
            return LunarDate(
                anchor.second.first,
                anchor.second.second,
                ChronoUnit.DAYS.between(anchor.first, shifted).toInt() + 1,
                adjust == 0 && shifted < end
            )
        }
        // For the three days before the first anchor, this counts back from lunar 1447/10/1 so
        // that they end where the table's first month begins.
        if (shifted >= first.minusDays(3) && shifted < first) {
            val h = HijrahDate.of(1447, 10, 1).plus(ChronoUnit.DAYS.between(first, shifted), ChronoUnit.DAYS)
            return LunarDate(h[ChronoField.YEAR], h[ChronoField.MONTH_OF_YEAR], h[ChronoField.DAY_OF_MONTH], false)
        }
        val h = HijrahDate.from(shifted)
        return LunarDate(h[ChronoField.YEAR], h[ChronoField.MONTH_OF_YEAR], h[ChronoField.DAY_OF_MONTH], false)
    }

    fun lunarDays(year: Int, month: Int): Int {
        require(month in 1..12)
        // A month's length from the table is the gap to the next anchor. The last anchored month
        // has no successor, so it, like months outside the table, uses HijrahDate's month length.
        val i = anchors.indexOfFirst { it.second == year to month }
        return if (i in 0 until anchors.lastIndex)
            ChronoUnit.DAYS.between(anchors[i].first, anchors[i + 1].first).toInt()
        else
            HijrahDate.of(year, month, 1).lengthOfMonth()
    }

    fun fromLunar(year: Int, month: Int, day: Int, adjust: Int = 0): LocalDate {
        require(day in 1..lunarDays(year, month)) { "روز قمری معتبر نیست" }
        val anchor = anchors.firstOrNull { it.second == year to month }
        val candidates = (1..3).map { anchors.first().first.minusDays(it.toLong()) }
        val beforeOfficial = candidates.firstOrNull {
            lunar(it).let { h -> h.year == year && h.month == month && h.day == day }
        }
        val base = when {
            anchor != null -> anchor.first.plusDays(day - 1L)
            beforeOfficial != null -> beforeOfficial
            else -> LocalDate.from(HijrahDate.of(year, month, 1)).plusDays(day - 1L)
        }
        // Tries the base day first, then steps out up to three days on each side, subtracting
        // adjust because lunar adds it back. The first candidate that maps to the requested date
        // is returned.
        for (offset in listOf(0, -1, 1, -2, 2, -3, 3)) {
            val candidate = base.plusDays(offset.toLong() - adjust.coerceIn(-3, 3))
            val actual = lunar(candidate, adjust)
            if (actual.year == year && actual.month == month && actual.day == day) return candidate
        }
        throw IllegalArgumentException("این روز در تقویم قمری انتخاب‌شده وجود ندارد")
    }

    fun lunarText(date: LocalDate, adjust: Int = 0): String {
        val h = lunar(date, adjust)
        return "${Core.fa(h.day)} ${lunarMonths[h.month - 1]} ${Core.fa(h.year)}${if (h.official) "" else " ≈"}"
    }

    // Official lunar month starts: solar month and day in 1405, lunar year and month
    private val anchors = listOf(
        intArrayOf(1, 1, 1447, 10),
        intArrayOf(1, 30, 1447, 11),
        intArrayOf(2, 28, 1447, 12),
        intArrayOf(3, 26, 1448, 1),
        intArrayOf(4, 25, 1448, 2),
        intArrayOf(5, 23, 1448, 3),
        intArrayOf(6, 22, 1448, 4),
        intArrayOf(7, 20, 1448, 5),
        intArrayOf(8, 20, 1448, 6),
        intArrayOf(9, 20, 1448, 7),
        intArrayOf(10, 20, 1448, 8),
        intArrayOf(11, 19, 1448, 9),
        intArrayOf(12, 19, 1448, 10)
    ).map { v ->
        gregorian(SolarDate(1405, v[0], v[1])) to (v[2] to v[3])
    }
}
