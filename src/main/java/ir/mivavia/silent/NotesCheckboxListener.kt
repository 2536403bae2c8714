/*
 * Records which checklist items of a note are ticked, by index, and saves the note after each
 * change.
 */
package ir.mivavia.silent

import android.widget.CompoundButton
import org.json.JSONObject

class NotesCheckboxListener(private val checked: MutableSet<Int>, private val i: Int, private val note: JSONObject, private val activity: ToolsActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * Indices are stored sorted and comma-joined; for example {3,0} becomes "0,3".
     */
    override fun onCheckedChanged(button: CompoundButton,yes:Boolean){if(yes)checked.add(i) else checked.remove(i); note.put("checked",checked.sorted().joinToString(",")); Notes.save(activity,note)}
}
