/*
 * Runs NewsData.update for the activity and returns its String result.
 */
package ir.mivavia.silent

internal class NewsUpdateAction(private val activity: ToolsActivity) : () -> String {
    override fun invoke(): String = NewsData.update(activity)
}
