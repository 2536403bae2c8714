/*
 * Shows a three-item menu for one note: edit, make a widget or delete. It passes on the note and
 * the list's shared filter and query refs, so a deletion can redraw the list.
 */
package ir.mivavia.silent

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NotesItemMenuAction(private val activity: ToolsActivity, private val note: JSONObject, private val rows: LinearLayout, private val filter: Ref.IntRef, private val query: Ref.ObjectRef<String>) : () -> Unit {
    override fun invoke() {
        GlassDialog(activity).setItems(arrayOf("ویرایش","ساخت ویجت","حذف")
        ,NotesItemMenuListener(activity, note, rows, filter, query)).show()
    }
}
