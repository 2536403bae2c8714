/*
 * Re-renders the given ToolsActivity when invoked, for use as a callback.
 */
package ir.mivavia.silent

internal class RenderActivityAction(
    private val activity: ToolsActivity,
) : () -> Unit {
    override fun invoke() = activity.render()
}
