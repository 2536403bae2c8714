/*
 * Opens NewsRefresh.settings, passing a RenderActivityAction as the callback that re-renders the
 * activity.
 */
package ir.mivavia.silent

internal class NewsSettingsAction(
    private val activity: ToolsActivity,
) : () -> Unit {
    override fun invoke() = NewsRefresh.settings(
        activity,
        RenderActivityAction(activity),
    )
}
