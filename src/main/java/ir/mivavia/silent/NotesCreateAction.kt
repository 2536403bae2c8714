/*
 * Opens the note editor by calling editNote with null instead of an existing note.
 */
package ir.mivavia.silent

class NotesCreateAction(private val activity: ToolsActivity) : () -> Unit { override fun invoke(){activity.editNote(null)} }
