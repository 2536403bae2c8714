package ir.mivavia.silent

/**
 * One pre-adhan reminder: minutes before the adhan, and whether it is on.
 */
data class PrayerLead(val minutes: Int, val enabled: Boolean = true)
