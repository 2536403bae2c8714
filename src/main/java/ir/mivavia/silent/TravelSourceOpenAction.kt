/*
 * Opens the given source URL through the activity's external handler.
 */
package ir.mivavia.silent

internal class TravelSourceOpenAction(
    private val activity: ToolsActivity,
    private val url: String,
) : Function0<Unit> {
    override fun invoke() {
        activity.external(url)
    }
}
