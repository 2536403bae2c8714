/*
 * When the goal dialog is shown, replaces its positive button's click listener with
 * GoalSaveClickListener. That listener dismisses the dialog only after a valid value is saved, so
 * invalid input keeps it open.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GoalDialogShowListener(private val dialog: AlertDialog, private val input: EditText, private val activity: Activity, private val id: String, private val refreshList: Ref.ObjectRef<() -> Unit>, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) = dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(GoalSaveClickListener(input, activity, id, refreshList, dialog, medallion, goal, current, counter))
}
