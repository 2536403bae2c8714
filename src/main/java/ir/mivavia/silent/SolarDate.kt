package ir.mivavia.silent

/** A day of the solar (Persian) calendar; CalendarMath converts it. */
data class SolarDate(val year: Int, val month: Int, val day: Int)
