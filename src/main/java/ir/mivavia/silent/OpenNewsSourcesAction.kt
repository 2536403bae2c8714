/*
 * Starts a new ToolsActivity with the tool extra set to news-sources, opening that tool's screen.
 */
package ir.mivavia.silent

import android.content.Intent

internal class OpenNewsSourcesAction(
    private val activity: ToolsActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, ToolsActivity::class.java).putExtra("tool", "news-sources")
        )
    }
}
