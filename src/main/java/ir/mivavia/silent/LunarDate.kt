package ir.mivavia.silent

/** Lunar calendar date. */
data class LunarDate(val year: Int, val month: Int, val day: Int, val official: Boolean)
