/*
 * Describes a timed preset; the id "action_stop" gets a fixed stop caption instead of title and
 * minutes.
 */
package ir.mivavia.silent

data class Preset(
    val id: String,
    val title: String,
    val minutes: Int,
    val sleep: Boolean = false,
    val whitelist: Boolean = sleep,
) {
    val isStop get() = id == "action_stop"
    val caption get() = if (isStop) "پایان سایلنت • سه ضربه" else "$title · ${Core.fa(minutes)} دقیقه"
}
