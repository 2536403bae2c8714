package ir.mivavia.silent

import android.widget.LinearLayout
import android.widget.Spinner

/**
 * Item-selection callback for the repeat dropdown of the reminder editor.
 * Whenever the selection changes, refreshes which repeat panels are shown.
 */

class EditReminderRepeatListener internal constructor(
    private val repeat: Spinner,
    private val weekdays: LinearLayout,
    private val datesBox: LinearLayout
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // The panels are recomputed from the spinner's current state, so position and id go
        // unused.
        CalendarActivity.refreshRepeat(repeat, weekdays, datesBox)
    }

    /**
     * With no selection, the panels stay as they were.
     */
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
}
