/*
 * Opens the given note in the editor through editNote.
 */
package ir.mivavia.silent

import org.json.JSONObject

class NotesEditAction(private val activity: ToolsActivity, private val note: JSONObject) : () -> Unit {
    override fun invoke(){activity.editNote(note)}
}
