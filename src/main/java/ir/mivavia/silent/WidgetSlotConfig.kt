/*
 * Holds one widget slot's preset id, minutes, hour-format flag and icon, which defaults to "auto".
 */
package ir.mivavia.silent

data class WidgetSlotConfig(val presetId: String, val minutes: Int, val hoursFormat: Boolean, val icon: String = "auto")
