/*
 * Renders the occasion text of the calendar widget. pages measures text with a StaticLayout in the
 * chosen font and RTL-first direction and cuts it into pages of whole lines that fit the height.
 * bind shows short or still text statically and hands moving text to ContinuousTicker.
 */
package ir.mivavia.silent

import android.content.Context
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.TypedValue
import android.widget.RemoteViews

object OccasionCredits {
    /**
     * Scales below 1 count as 1, so 0.5 gives 15 and 2 gives 30.
     */
    fun size(scale: Float): Float = scale.coerceAtLeast(1f) * 15f

    // Splits the text into pages of whole lines that fit into the given height.
    fun pages(c: Context, text: String, width: Int, height: Int, size: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val density = c.resources.displayMetrics.density
        val paint = TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.typeface = c.resources.getFont(R.font.iransans)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, c.resources.displayMetrics)
        // Width is in dp, less a 10 dp margin and at least 16 dp, then converted to px. For
        // example, width 100 at density 2 gives 180 px.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, ((width - 10).coerceAtLeast(16) * density).toInt())
            .setIncludePad(false)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .build()
        val result = ArrayList<String>()
        var line = 0
        while (line < layout.lineCount) {
            val first = line
            line++
            val limit = (height - 6).coerceAtLeast(1) * density
            // Example: height 46 at density 2 gives 80 px. With 40 px lines, a second line reaches
            // 80 and fits, and a third reaches 120, so the page holds two lines.
            while (line < layout.lineCount && layout.getLineBottom(line) - layout.getLineTop(first) <= limit) line++
            result.add(text.substring(layout.getLineStart(first), layout.getLineEnd(line - 1)))
        }
        return result
    }

    fun bind(c: Context, v: RemoteViews, text: String, width: Int, height: Int, ink: Int, scale: Float, moving: Boolean = true) {
        // Blank or still text hides the flipper and is drawn once as fixed text.
        if (!moving || text.isBlank()) {
            v.setViewVisibility(R.id.calendar_occasion_flipper, android.view.View.GONE)
            WidgetText.bind(c, v, R.id.calendar_occasion, text, FontBook.selected(c), width, height, ink, size(scale), 8f, 2)
            return
        }
        ContinuousTicker.bind(c, v, R.id.calendar_occasion, R.id.calendar_occasion_font, R.id.calendar_occasion_flipper, text, width, height, ink, size(scale), false)
    }
}
