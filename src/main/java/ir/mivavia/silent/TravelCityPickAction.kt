/*
 * Opens place search in return-only mode, so the picked city comes back as a result with request
 * code 81.
 */
package ir.mivavia.silent

import android.content.Intent

internal class TravelCityPickAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        activity.startActivityForResult(Intent(activity, PlaceSearchActivity::class.java).putExtra("returnOnly", true), 81)
    }
}
