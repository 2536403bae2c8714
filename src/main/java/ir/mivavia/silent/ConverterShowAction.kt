/*
 * Defers a call to ToolsActivity.converterShow, holding the wheels, activity, results layout and
 * calendar data that it passes on.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

internal class ConverterShowAction(
    private val date: DateWheels,
    private val activity: ToolsActivity,
    private val results: LinearLayout,
    private val data: CalendarData,
) : () -> Unit {
    override fun invoke() {
        ToolsActivity.converterShow(date, activity, results, data)
    }
}
