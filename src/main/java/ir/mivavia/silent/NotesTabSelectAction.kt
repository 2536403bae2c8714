/*
 * Switches the notes tab. It stores the index in the shared filter ref before redrawing the tab
 * strip and then the rows, so both read the new value.
 */
package ir.mivavia.silent

import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class NotesTabSelectAction(private val filter: Ref.IntRef, private val tabs: FrameLayout, private val activity: ToolsActivity, private val rows: LinearLayout, private val query: Ref.ObjectRef<String>) : (Int) -> Unit {
    override fun invoke(tab: Int){filter.element=tab; ToolsActivity.notesRenderTabs(tabs,activity,filter,rows,query); ToolsActivity.notesPopulate(rows,activity,filter,query)}
}
