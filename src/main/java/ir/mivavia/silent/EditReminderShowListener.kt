/*
 * Installs the save handler once the reminder editor dialog is shown. AlertDialog.getButton
 * returns the button only after the dialog has been created, so the click listener is attached in
 * onShow. Setting it straight on the button replaces the dialog's default handler, which dismisses
 * on every click. EditReminderSaveClick then calls dismiss itself only after a successful save, so
 * a failed check keeps the form open.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

/**
 * Wires the reminder editor's positive button once the dialog is shown, so
 * that a failed validation keeps the dialog open.
 */

internal class EditReminderShowListener(
    private val dialog: AlertDialog,
    private val title: EditText,
    private val dateWheels: DateWheels,
    private val timeWheels: TimeWheels,
    private val repeat: Spinner,
    private val days: List<Switch>,
    private val selectedDates: Set<Long>,
    private val zone: java.time.ZoneId,
    private val old: Reminder?,
    private val activity: CalendarActivity,
    private val icon: Spinner,
    private val sound: Spinner,
    private val lock: Switch,
    private val error: TextView
) : android.content.DialogInterface.OnShowListener {
    override fun onShow(shownDialog: android.content.DialogInterface) {
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            EditReminderSaveClick(
                title, dateWheels, timeWheels, repeat, days, selectedDates, zone, old,
                activity, icon, sound, lock, dialog, error
            )
        )
    }
}
