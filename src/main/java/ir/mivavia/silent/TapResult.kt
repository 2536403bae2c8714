/*
 * Pairs a tap-tracking state with whether that tap should fire.
 */
package ir.mivavia.silent

data class TapResult(val state: TapState, val fire: Boolean)
