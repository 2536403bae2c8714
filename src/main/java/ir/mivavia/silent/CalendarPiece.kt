/*
 * Pairs a piece key with a display mode; the preview switches on mode and reads key for timers.
 */
package ir.mivavia.silent

data class CalendarPiece(val key: String, val mode: String)
