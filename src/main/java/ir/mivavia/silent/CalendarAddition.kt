/*
 * An immutable value that pairs an integer key with a mode string.
 */
package ir.mivavia.silent

data class CalendarAddition(val key: Int, val mode: String)
