/*
 * Forwards a search query to ToolsActivity.newsSourcesPopulate, together with the captured rows,
 * the available and selected source lists, the per-source status JSON and the status view, for
 * filtering the source list.
 */
package ir.mivavia.silent

import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class NewsSourcesPopulateAction(
    private val rows: LinearLayout,
    private val available: List<String>,
    private val activity: ToolsActivity,
    private val selected: List<String>,
    private val sourceStatus: JSONObject,
    private val status: TextView,
) : (String) -> Unit {
    override fun invoke(query: String) = ToolsActivity.newsSourcesPopulate(
        rows,
        available,
        activity,
        selected,
        sourceStatus,
        status,
        query,
    )
}
