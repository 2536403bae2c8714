package ir.mivavia.silent

import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Scrolls the ScrollView down to the top of the reminder section.
 */

internal class ScrollToRemindRunnable(
    private val scroll: ScrollView,
    private val remind: LinearLayout
) : Runnable {
    override fun run() {
        // top is relative to remind's parent and is meaningful only after layout.
        scroll.smoothScrollTo(0, remind.top)
    }
}
