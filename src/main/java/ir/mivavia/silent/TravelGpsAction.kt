/*
 * Opens the location screen in return-only mode and asks for a position at once; the result comes
 * back with request code 82.
 */
package ir.mivavia.silent

import android.content.Intent

internal class TravelGpsAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        activity.startActivityForResult(Intent(activity, LocationActivity::class.java).putExtra("returnOnly", true).putExtra("requestNow", true), 82)
    }
}
