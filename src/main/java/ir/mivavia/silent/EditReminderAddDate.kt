package ir.mivavia.silent

import android.widget.LinearLayout

/**
 * Adds the day picked on the date wheels to the selected-date set and redraws
 * the date list. Pure UI state; the reminder is only saved on the parent
 * dialog's positive button.
 */

internal class EditReminderAddDate(
    private val selectedDates: MutableSet<Long>,
    private val dateWheels: DateWheels,
    private val datesList: LinearLayout,
    private val activity: CalendarActivity
) : () -> Unit {
    override fun invoke() {
        // Stored as an epoch day in a set, so adding an already chosen day keeps one entry.
        selectedDates += dateWheels.date().toEpochDay()
        CalendarActivity.showDates(datesList, selectedDates, activity)
    }
}
