/*
 * Opens DayEntryActivity with category "note" to start a new note entry.
 */
package ir.mivavia.silent

import android.content.Intent

class NotesAddNoteAction(private val activity: ToolsActivity) : () -> Unit { override fun invoke(){activity.startActivity(Intent(activity,DayEntryActivity::class.java).putExtra("category","note"))} }
