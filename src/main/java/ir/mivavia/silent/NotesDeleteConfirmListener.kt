/*
 * Runs when a note's deletion is confirmed. It removes the note by its id, then rebuilds the rows
 * with the current tab filter and search query held in the shared refs.
 */
package ir.mivavia.silent

import android.content.DialogInterface
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NotesDeleteConfirmListener(private val activity: ToolsActivity, private val note: JSONObject, private val rows: LinearLayout, private val filter: Ref.IntRef, private val query: Ref.ObjectRef<String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) { Notes.remove(activity,note.getString("id")); ToolsActivity.notesPopulate(rows,activity,filter,query) }
}
