/*
 * Lays out widget text either as one fitted bitmap or as pages inside a flipper. bindNews reads
 * headlines from NewsData. It joins the titles with a diamond separator and hands them to
 * ContinuousTicker. If there are no headlines, it falls back to bind with a fixed prompt. bind
 * sizes the font from the widget height and asks split how many line-wrapped pages the text needs.
 * It then either delegates to WidgetText or rebuilds the flipper's children, one RemoteViews page
 * per chunk.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import kotlin.math.max

object WidgetPages {
    /**
     * The direction is taken from the text's first strong character. The L.rtl(c) result only
     * picks the fallback used when the text has no strong character.
     */
    fun newsRtl(c: Context, text: CharSequence): Boolean {
        val h = if (L.rtl(c)) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        return h.isRtl(text, 0, text.length)
    }
    fun newsLayout(c: Context, text: CharSequence): Int = if (newsRtl(c, text)) R.layout.custom_news_cell_rtl else R.layout.custom_news_cell
    fun bindNews(c: Context, v: RemoteViews, widthDp: Int, heightDp: Int, color: Int, baseSp: Float) {
        val headlines = NewsData.read(c)
        if (headlines.isEmpty()) {
            bind(c, v, R.id.custom_content, R.id.custom_flipper, L.tr(c, "برای دریافت خبرها لمس کنید"), widthDp, heightDp, color, baseSp)
            return
        }
        val text = headlines.joinToString("   ◆   ") { it.title }
        ContinuousTicker.bindNews(c, v, R.id.custom_content, R.id.custom_content_font, R.id.custom_flipper, text, widthDp, heightDp, color, baseSp)
    }
    /**
     * Blank text comes back as a single page. Otherwise the text is wrapped with StaticLayout at
     * the given width and grouped into pages of whole lines. For example, heightDp 48 with a
     * 16-unit line height gives (48-8)/(16+2) = 2 lines per page.
     */
    fun split(c: Context, text: String, widthDp: Int, heightDp: Int, baseSp: Float): List<String> {
        if (text.isBlank()) return listOf(text)
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT; textSize = baseSp * c.resources.configuration.fontScale.coerceAtLeast(1f) }
        val w = (widthDp - 14).coerceAtLeast(16)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, p, w).setIncludePad(false).setLineSpacing(0f, 1f).build()
        val fm = p.fontMetricsInt
        val perPage = ((heightDp - 8) / max(1, fm.bottom - fm.top + 2)).coerceAtLeast(1)
        val pages = ArrayList<String>()
        var line = 0
        while (line < layout.lineCount) {
            val end = (line + perPage).coerceAtMost(layout.lineCount)
            // Each page runs from the start of its first line to the end of its last line. It is
            // trimmed, so the wrap whitespace at page edges is dropped.
            pages += text.substring(layout.getLineStart(line), layout.getLineEnd(end - 1)).trim()
            line = end
        }
        return pages
    }
    fun bind(
        c: Context,
        v: RemoteViews,
        id: Int,
        flipper: Int,
        text: String,
        widthDp: Int,
        heightDp: Int,
        color: Int,
        baseSp: Float,
        horizontal: Boolean = false,
        maxPages: Int = 30,
    ) {
        // The companion view is looked up by name as the id's entry name plus "_font". It is 0
        // when no such view exists.
        val fontView = c.resources.getIdentifier(c.resources.getResourceEntryName(id) + "_font", "id", c.packageName)
        val safeHeight = heightDp.coerceAtLeast(16)
        val startSp = if (text.length > 100) baseSp * 0.85f else baseSp
        // The size is capped to 70% of the usable height, scaled down by any font scale above 1,
        // with a floor of 6 sp. For example, heightDp 40, fontScale 1, baseSp 14 gives min(14,
        // 36*0.7=25.2) = 14. A text longer than 100 characters starts at 11.9 instead.
        val fitted = minOf(startSp, (safeHeight - 4) / c.resources.configuration.fontScale.coerceAtLeast(1f) * 0.70f).coerceAtLeast(6f)
        val pages = split(c, text, widthDp, safeHeight, fitted)
        if (pages.size <= 1) {
            WidgetText.bind(c, v, id, text, FontBook.selected(c), widthDp, safeHeight, color, fitted, 6f, (safeHeight / 14).coerceAtLeast(1), alwaysBitmap = true)
            v.setViewVisibility(flipper, View.GONE)
            return
        }
        v.setViewVisibility(id, View.GONE)
        if (fontView != 0) v.setViewVisibility(fontView, View.GONE)
        v.setViewVisibility(flipper, View.VISIBLE)
        // The flipper is cleared before pages are added, so rebinding the same RemoteViews does
        // not stack old pages under the new ones.
        v.removeAllViews(flipper)
        var effectivePages = pages
        if (effectivePages.size > maxPages) {
            // Overflow keeps maxPages-1 text pages and adds a prompt page, so the count equals
            // maxPages. For example, 40 pages with the default 30 become 29 plus the prompt.
            val limit = (maxPages - 1).coerceAtLeast(1)
            effectivePages = pages.take(limit) + L.tr(c, "برای متن کامل لمس کنید")
        }
        val container = RemoteViews(c.packageName, if (horizontal) R.layout.ticker_news_rtl else R.layout.ticker_vertical)
        for (page in effectivePages) {
            val rv = RemoteViews(c.packageName, if (horizontal) R.layout.scroll_news_page else R.layout.scroll_text_page)
            rv.setTextViewText(R.id.widget_page_text, page)
            rv.setTextColor(R.id.widget_page_text, color)
            rv.setTextViewTextSize(R.id.widget_page_text, TypedValue.COMPLEX_UNIT_SP, fitted)
            // Horizontal pages are held to one line. Vertical pages allow roughly one line per 10
            // units of height, at least 1.
            rv.setInt(R.id.widget_page_text, "setMaxLines", if (horizontal) 1 else (safeHeight / 10).coerceAtLeast(1))
            container.addView(R.id.ticker_pages, rv)
        }
        v.addView(flipper, container)
    }
}
