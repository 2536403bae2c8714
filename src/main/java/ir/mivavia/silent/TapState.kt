/*
 * Tap-counting state per key; lastTap defaults to the start time.
 */
package ir.mivavia.silent

data class TapState(val key: String = "", val started: Long = 0L, val count: Int = 0, val lastTap: Long = started)
