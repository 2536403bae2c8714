/*
 * Once the note dialog is shown, this replaces its positive button's handler with a
 * NoteSaveClickListener that carries the form widgets, the edited note and the dialog.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

internal class NoteDialogShowListener(
    private val dialog: AlertDialog,
    private val title: EditText,
    private val activity: ToolsActivity,
    private val old: JSONObject?,
    private val kinds: List<String>,
    private val kind: Spinner,
    private val text: EditText,
    private val wheels: CompactTime,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        // This has to wait for onShow because getButton is only usable then; the new handler keeps
        // the dialog open after a failed save.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(NoteSaveClickListener(title, activity, old, kinds, kind, text, wheels, dialog))
    }
}
