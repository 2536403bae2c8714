/*
 * Settings for one slot, defaulting to 480 minutes, shown text and full-screen alerts.
 */
package ir.mivavia.silent

data class CountdownSlot(
    val minutes: Int = 480,
    val title: String = "",
    val showText: Boolean = true,
    val screen: Boolean = true,
    val repeat: Boolean = false
)
