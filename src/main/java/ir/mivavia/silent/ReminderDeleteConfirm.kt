package ir.mivavia.silent

/**
 * "Delete" confirm button click handler for the per-reminder actions dialog.
 * Removes the reminder from [Reminders] and re-renders the calendar.
 */

internal class ReminderDeleteConfirm(
    private val reminderStore: Reminders,
    private val reminder: Reminder,
    private val activity: CalendarActivity
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
        // This runs only from the confirm dialog. render then refreshes the calendar without the
        // reminder.
        reminderStore.delete(reminder.id)
        activity.render()
    }
}
