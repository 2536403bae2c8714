/*
 * Shows a dialog where the user types an RSS address. The typed field, the shared source lists and
 * the dialog are handed to a click listener that checks the address and applies it.
 */
package ir.mivavia.silent

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class NewsSourceAddAction(private val activity: ToolsActivity, private val available: MutableList<String>, private val selected: MutableList<String>, private val status: TextView, private val rows: LinearLayout, private val sourceStatus: JSONObject) : () -> Unit {
    override fun invoke() {
        val entry=activity.input("نشانی RSS با https://")
        val dialog=GlassDialog(activity).setTitle("افزودن منبع RSS").setView(entry).setPositiveButton("افزودن",null).setNegativeButton("انصراف",null).create(); dialog.show()
        // The positive button gets a null listener in the builder and is wired only after show(),
        // since AlertDialog returns its buttons once shown; a failed check then leaves the dialog
        // open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(NewsSourceAddClickListener(activity, entry, available, selected, status, dialog, rows, sourceStatus))
    }
}
