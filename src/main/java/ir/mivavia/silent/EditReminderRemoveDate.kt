package ir.mivavia.silent

import android.widget.LinearLayout

/**
 * Removes [epoch] from the selected-date set and redraws the date list.
 * Pure UI state — only persisted when the dialog's confirm button is pressed.
 */

internal class EditReminderRemoveDate(
    private val selectedDates: MutableSet<Long>,
    private val epoch: Long,
    private val datesList: LinearLayout,
    private val activity: CalendarActivity
) : () -> Unit {
    override fun invoke() {
        // Removing a day not in the set changes nothing, though the list is still redrawn.
        selectedDates -= epoch
        CalendarActivity.showDates(datesList, selectedDates, activity)
    }
}
