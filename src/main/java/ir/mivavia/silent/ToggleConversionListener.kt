/*
 * Flips the activity's shared conversionExpanded flag, then shows or hides the layout of the
 * following days and sets the button label to match.
 */
package ir.mivavia.silent

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import java.time.LocalDate
import kotlin.jvm.internal.Ref

internal class ToggleConversionListener(
    private val activity: ToolsActivity,
    private val next: LinearLayout,
    private val toggle: Button,
    private val loaded: Ref.BooleanRef,
    private val day: LocalDate,
) : View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            conversionExpanded = !conversionExpanded
            // Population runs only on expansion, and the shared loaded ref is passed along with
            // the target layout.
            if (conversionExpanded) ToolsActivity.converterShowPopulate(loaded, next, day, activity)
            next.visibility = if (conversionExpanded) View.VISIBLE else View.GONE
            // The label offers to close or to see the next 10 days, depending on the new state.
            toggle.text = if (conversionExpanded) "بستن ۱۰ روز بعد ▴" else "دیدن ۱۰ روز بعد ▾"
        }
    }
}
