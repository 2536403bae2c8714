/*
 * Opens the weather data license page through the activity's external handler.
 */
package ir.mivavia.silent

import android.view.View

internal class WeatherLicenseClickListener(private val activity: ToolsActivity) : View.OnClickListener {
    override fun onClick(it: View?) {
        activity.external("https://api.met.no/doc/License")
    }
}
