/*
 * Shows a chosen hour and minute on a button; a tap opens WheelTimePicker with the current values,
 * and the picked pair is stored and shown on the label.
 */
package ir.mivavia.silent

import android.app.Activity
import android.widget.Button

/** The time twin of CompactDate: a button that opens the time wheels. */
class CompactTime(
    private val activity: Activity,
    private var hour: Int,
    private var minute: Int,
) {
    val view: Button = Ui.button(activity, "", Ui.sky) {
        WheelTimePicker.show(activity, hour, minute) { h, m ->
            hour = h; minute = m
            refresh()
        }
    }.apply { tag = "compact-time" }

    init {
        refresh()
    }

    fun hour() = hour
    fun minute() = minute

    private fun refresh() {
        // Passes minutes since midnight: 14:05 becomes 845, formatted in the current language.
        view.text = Presentation.time(hour * 60 + minute, L.code(activity))
    }
}
