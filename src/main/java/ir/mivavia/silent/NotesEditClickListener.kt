/*
 * Click-listener form of NotesEditAction: any click opens the given note in editNote.
 */
package ir.mivavia.silent

import android.view.View
import org.json.JSONObject

class NotesEditClickListener(private val activity: ToolsActivity, private val note: JSONObject) : View.OnClickListener {
    override fun onClick(it: View){activity.editNote(note)}
}
