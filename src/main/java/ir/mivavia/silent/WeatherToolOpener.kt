/*
 * Acts as a zero-argument callback that opens CustomWidgetActivity with the "module" extra set to
 * "weather".
 */
package ir.mivavia.silent

import android.content.Intent

internal class WeatherToolOpener(
    private val activity: ToolsActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, CustomWidgetActivity::class.java).putExtra("module", "weather"))
    }
}
