/*
 * Acts on the chosen note menu item by its index, so it must follow the item order in
 * NotesItemMenuAction.
 */
package ir.mivavia.silent

import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NotesItemMenuListener(private val activity: ToolsActivity, private val note: JSONObject, private val rows: LinearLayout, private val filter: Ref.IntRef, private val query: Ref.ObjectRef<String>) : DialogInterface.OnClickListener {
    /**
     * Index 0 edits the note, and 1 opens CustomWidgetActivity with module "note:<id>". Any other
     * index asks for confirmation, and NotesDeleteConfirmListener then does the deletion.
     */
    override fun onClick(di: DialogInterface,which:Int){ when(which){0->activity.editNote(note);1->activity.startActivity(Intent(activity,CustomWidgetActivity::class.java).putExtra("module","note:${note.getString("id")}"));else->GlassDialog(activity).setMessage("این یادداشت حذف شود؟").setPositiveButton("حذف",NotesDeleteConfirmListener(activity, note, rows, filter, query)).setNegativeButton("انصراف",null).show()} }
}
