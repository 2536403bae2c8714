/*
 * One countdown run for a widget slot, with each run told apart by its token and starting in the
 * scheduled state.
 */
package ir.mivavia.silent

data class CountdownRun(
    val widget: Int,
    val slot: Int,
    val token: String,
    val due: Long,
    val elapsed: Long,
    val boot: Int,
    val anchor: Long,
    val config: CountdownSlot,
    val state: String = "scheduled",
    val snoozed: Int = 0
)
