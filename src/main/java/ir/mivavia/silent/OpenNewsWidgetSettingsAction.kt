/*
 * Launches CustomWidgetActivity from the given activity, with the module extra set to news.
 */
package ir.mivavia.silent

import android.content.Intent

internal class OpenNewsWidgetSettingsAction(
    private val activity: ToolsActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, CustomWidgetActivity::class.java).putExtra("module", "news")
        )
    }
}
