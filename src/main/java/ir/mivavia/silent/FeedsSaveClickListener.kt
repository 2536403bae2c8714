/*
 * Validates a multi-line list of feed URLs and stores it in preferences, then clears cached news
 * and refreshes the schedule, the widgets and the screen.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

internal class FeedsSaveClickListener(
    private val input: EditText,
    private val activity: ToolsActivity,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            // Lines are trimmed, blank lines are dropped and duplicates are removed, so two
            // identical lines yield one URL.
            val urls = input.text.toString().lines()
                .map(String::trim)
                .filter(String::isNotBlank)
                .distinct()
            // Between one and ten URLs are accepted; a failure here or in OnlineData.url reaches
            // the catch and marks the field with an error.
            require(urls.size in 1..10)
            urls.forEach(OnlineData::url)
            with(activity) {
                // Removing the cached items and the update time drops old headlines; commit writes
                // synchronously before the refresh is scheduled.
                p.edit().putString("news.feeds", urls.joinToString("\n")).remove("news.items")
                    .remove("news.updated").commit()
            }
            NewsRefresh.schedule(activity)
            Widgets.updateAll(activity)
            dialog.dismiss()
            activity.render()
        } catch (e: Exception) {
            input.error = L.tr(activity, "نشانی معتبر HTTPS وارد کنید")
        }
    }
}
