/*
 * Applies the reference from refs at the selected spinner position, then updates the guide text
 * and refreshes the activity.
 */
package ir.mivavia.silent

import android.view.View
import android.widget.AdapterView

internal class ReferenceSpinnerListener(
    private val refs: MutableList<Int>,
    private val activity: FinanceActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(a: AdapterView<*>?, v: View?, p: Int, i: Long) {
        val next = refs[p]
        // Only a changed reference marks unsaved work, but the assignment after the semicolon runs
        // every time.
        if (next != activity.reference) activity.dirty = true; activity.reference = next
        activity.guide.text = Finance.guide(activity.reference, activity.kind)
        activity.refresh()
    }

    override fun onNothingSelected(a: AdapterView<*>?) {}
}
