/*
 * Once the dialog is shown, this replaces the click handler on its positive button with the
 * feed-saving listener.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText

internal class FeedsDialogShowListener(
    private val dialog: AlertDialog,
    private val input: EditText,
    private val activity: ToolsActivity,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        // getButton only returns a button after show, and a custom handler lets a failed save
        // leave the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(FeedsSaveClickListener(input, activity, dialog))
    }
}
