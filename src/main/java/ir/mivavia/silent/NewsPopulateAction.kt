/*
 * Takes a search query and forwards it, with the captured rows, headlines and activity, to
 * ToolsActivity.newsPopulate.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

internal class NewsPopulateAction(
    private val rows: LinearLayout,
    private val headlines: List<Headline>,
    private val activity: ToolsActivity,
) : (String) -> Unit {
    override fun invoke(query: String) = ToolsActivity.newsPopulate(rows, headlines, activity, query)
}
