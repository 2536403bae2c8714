package ir.mivavia.silent

/**
 * `OnClickListener` for the per-reminder actions menu — the 0/1/2 items are
 * edit / mark-done / delete. Deleting first shows a confirm dialog with
 * [ReminderDeleteConfirm] attached.
 */

internal class ReminderActionsClickListener(
    private val activity: CalendarActivity,
    private val reminder: Reminder,
    private val reminderStore: Reminders
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        // which is the tapped item's index, so these branches must follow the menu's item order.
        when (which) {
            0 -> activity.editReminder(reminder)
            1 -> {
                // The reminder's token is passed with its id to done.
                reminderStore.done(reminder.id, reminder.token)
                activity.render()
            }
            // Deleting needs a second confirmation. Cancel does nothing.
            2 -> GlassDialog(activity)
                .setMessage("این یادآور حذف شود؟")
                .setPositiveButton("حذف", ReminderDeleteConfirm(reminderStore, reminder, activity))
                .setNegativeButton("انصراف", null)
                .show()
        }
    }
}
