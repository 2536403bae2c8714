/*
 * On each scroll, checks every strip child against the visible range. loaded.add is false for
 * indexes already seen, so each preview runs at most once. previews must line up with the children
 * by index.
 */
package ir.mivavia.silent

import android.view.View
import android.widget.LinearLayout

// Loads each card's preview once, the first time it scrolls into view.
internal class ScrollPreviewLoader(
    private val strip: LinearLayout, private val loaded: MutableSet<Int>, private val previews: List<() -> Unit>
) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View, x: Int, y: Int, oldX: Int, oldY: Int) {
        for (index in 0 until strip.childCount) {
            val card = strip.getChildAt(index)
            // Horizontal overlap test: at x 300 and width 400, a card from 650 to 900 counts,
            // since 900 > 300 and 650 < 700.
            val visible = card.right > x && card.left < x + view.width
            if (visible && loaded.add(index)) previews[index]()
        }
    }
}
