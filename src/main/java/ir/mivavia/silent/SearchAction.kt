/*
 * Refilters the entry list from the search text and redraws it.
 */
package ir.mivavia.silent

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SearchAction(private val search: EditText, private val frame: LinearLayout, private val shown: Ref.ObjectRef<List<DhikrEntry>>, private val activity: Activity, private val adapter: EntryAdapter) : () -> Unit {
    override fun invoke() {
        val q = DhikrCatalog.normalized(search.text.toString())
        // The frame shows only while the normalized query is non-empty; an empty query matches
        // every entry, because every string contains it.
        frame.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
        shown.element = DhikrCatalog.entries(activity).filter { DhikrCatalog.normalized(it.title + it.text).contains(q) }; adapter.notifyDataSetChanged()
    }
}
