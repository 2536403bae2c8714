/*
 * Builds a left-to-right row of hour and minute wheels, for either a clock time or a duration. In
 * duration mode the hour wheel runs up to maxHours and stops wrapping. When the hour reaches
 * maxHours, the minute wheel is swapped for a fixed "00" label so the total cannot pass the limit.
 * hour() and minute() read the values back.
 */
package ir.mivavia.silent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class TimeWheels(c: Context, hour: Int, minute: Int, duration: Boolean = false, maxHours: Int = 168) {
    val view = WheelUi.row(c).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    private val hourWheel = WheelUi.add(c, view, "ساعت", 0, if (duration) maxHours else 23, hour)
    private val minuteWheel = WheelUi.add(c, view, "دقیقه", 0, 59, minute)
    /**
     * Hidden by default; only limitMinutes shows it.
     */
    private val fixedMinute = Ui.text(c, L.num(c, "00"), 23f, Ui.ink).apply { gravity = Gravity.CENTER; visibility = View.GONE; contentDescription = L.tr(c, "دقیقه") + " " + L.num(c, "00"); tag = "duration-fixed-zero" }

    init {
        hourWheel.wrapSelectorWheel = !duration
        minuteWheel.wrapSelectorWheel = !duration
        (minuteWheel.parent as LinearLayout).addView(fixedMinute, LinearLayout.LayoutParams(-1, Ui.dp(c, 148)))
        if (duration) {
            hourWheel.setOnValueChangedListener { _, _, value -> limitMinutes(value == maxHours) }
            // Runs once up front so an initial hour already at maxHours starts locked, because the
            // listener only fires on changes.
            limitMinutes(hourWheel.value == maxHours)
        }
    }

    private fun limitMinutes(atLimit: Boolean) {
        // Dropping maxValue to 0 forces the minute to 0, so minute() returns 0 while the fixed
        // label is shown.
        minuteWheel.maxValue = if (atLimit) 0 else 59
        minuteWheel.visibility = if (atLimit) View.GONE else View.VISIBLE
        fixedMinute.visibility = if (atLimit) View.VISIBLE else View.GONE
    }

    fun hour() = hourWheel.value
    fun minute() = minuteWheel.value
}
