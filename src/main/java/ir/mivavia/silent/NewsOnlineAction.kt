/*
 * Runs activity.online under the news key, with a NewsUpdateAction as the work.
 */
package ir.mivavia.silent

internal class NewsOnlineAction(
    private val activity: ToolsActivity,
) : () -> Unit {
    override fun invoke() = activity.online("news", NewsUpdateAction(activity))
}
