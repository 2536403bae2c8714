/*
 * Attaches the save handler once the add-entry dialog is shown. The positive button is built with
 * a null listener, and replacing its click listener here means a failed check in
 * AddEntrySaveClickListener leaves the dialog open instead of closing it.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AddEntryDialogShowListener(private val dialog: AlertDialog, private val title: EditText, private val text: EditText, private val activity: Activity, private val prefs: SharedPreferences, private val search: EditText, private val fill: Ref.ObjectRef<() -> Unit>, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) = dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(AddEntrySaveClickListener(title, text, activity, prefs, search, fill, dialog, medallion, goal, current, counter))
}
