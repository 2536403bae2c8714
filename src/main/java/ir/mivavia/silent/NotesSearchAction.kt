/*
 * Stores the new search text in the shared query ref and rebuilds the rows, so later redraws keep
 * the same search.
 */
package ir.mivavia.silent

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class NotesSearchAction(private val query: Ref.ObjectRef<String>, private val rows: LinearLayout, private val activity: ToolsActivity, private val filter: Ref.IntRef) : (String) -> Unit { override fun invoke(it:String){query.element=it; ToolsActivity.notesPopulate(rows,activity,filter,query)} }
