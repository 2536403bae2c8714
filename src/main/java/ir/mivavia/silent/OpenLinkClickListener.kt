/*
 * Opens the headline's link through activity.external when the row is clicked.
 */
package ir.mivavia.silent

import android.view.View

internal class OpenLinkClickListener(
    private val activity: ToolsActivity,
    private val item: Headline,
) : View.OnClickListener {
    override fun onClick(v: View) = activity.external(item.link)
}
