/*
 * Opens place search in normal mode, not return-only, and expects no result.
 */
package ir.mivavia.silent

import android.content.Intent

internal class WeatherCityAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        activity.startActivity(Intent(activity, PlaceSearchActivity::class.java))
    }
}
