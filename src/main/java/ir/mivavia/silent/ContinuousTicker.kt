/*
 * Renders looping text tickers for a RemoteViews widget by drawing the scrolled text ahead of time
 * into bitmap pages and adding them to a container layout looked up by name. render measures the
 * text and repeats it until it fills a whole number of travel-sized steps. It stretches the text
 * to exactly that cycle and draws each page as a two-step window that sits one step further along
 * than the page before. The start time is stored per text and size, so a later rebind resumes
 * partway through the cycle. bindNews hands off to NativeNewsStrip instead.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.RemoteViews
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ContinuousTicker {
    const val VERTICAL_INTERVAL = 8_000
    const val NEWS_INTERVAL = 12_000
    /**
     * Allowed travel lengths in pixels, in ascending order, so a few fixed layouts named by length
     * can cover every widget size.
     */
    private val buckets = intArrayOf(32, 48, 64, 80, 96, 112, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 480, 512, 640, 768, 896, 1024, 1280, 1600)
    private val epochs = LinkedHashMap<String, Long>()

    /**
     * Rounds up to the first bucket that fits and caps at the largest one: 300 gives 320 and 2000
     * gives 1600.
     */
    fun extent(value: Int) = buckets.firstOrNull { it >= value } ?: buckets.last()
    /**
     * Gives milliseconds per page, at 24 px/s horizontally and 10 px/s vertically: an extent of
     * 320 gives 13333 ms or 32000 ms.
     */
    fun interval(extent: Int, horizontal: Boolean) = (extent / (if (horizontal) 24.0 else 10.0) * 1000).roundToInt()
    @Synchronized fun pageAt(key: String, count: Int, interval: Int, now: Long = SystemClock.elapsedRealtime()): Int {
        // Drop the oldest key once the cache grows past 128 entries
        if (epochs.size > 128) epochs.remove(epochs.keys.first())
        val start = epochs.getOrPut(key) { now }
        // Counts whole intervals since the key was first seen, wrapped by count. With the start at
        // 0, now at 25000, interval 8000 and count 3, the result is 3 % 3 = 0. Count is raised to
        // 1 so the modulo never divides by zero, and interval must be positive.
        return ((now - start).coerceAtLeast(0L) / interval % count.coerceAtLeast(1)).toInt()
    }

    /**
     * Collapses every run of whitespace, including NEL and the Unicode line and paragraph
     * separators, into one space so the text lays out on a single line.
     */
    fun line(s: String) = s.replace(Regex("[\\s\\u0085\\u2028\\u2029]+"), " ").trim()

    /**
     * Always renders unclocked, so timing comes from persistentElapsed.
     */
    fun bind(
        c: Context,
        v: RemoteViews,
        textId: Int,
        fontId: Int,
        flipperId: Int,
        text: String,
        width: Int,
        height: Int,
        color: Int,
        size: Float,
        horizontal: Boolean,
    ) {
        render(c, v, textId, fontId, flipperId, text, width, height, color, size, horizontal, false)
    }

    fun bindNews(
        c: Context,
        v: RemoteViews,
        textId: Int,
        fontId: Int,
        flipperId: Int,
        text: String,
        width: Int,
        height: Int,
        color: Int,
        size: Float,
    ) {
        NativeNewsStrip.bind(c, v, textId, fontId, flipperId, text, width, height, color, size)
    }

    private fun render(
        context: Context,
        views: RemoteViews,
        inactiveId: Int,
        fontInactiveId: Int,
        activeId: Int,
        text: String,
        widthPx: Int,
        heightPx: Int,
        color: Int,
        baseTextSize: Float,
        horizontal: Boolean,
        clocked: Boolean,
    ) {
        val width = widthPx.coerceIn(20, 1600)
        val height = heightPx.coerceIn(18, 1600)
        // The bucketed length of one page step along the scroll axis, which is width for
        // horizontal tickers and height for vertical ones.
        val travel = extent(if (clocked) maxOf(width, 384) else if (horizontal) width else height)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = context.resources.getFont(R.font.iransans)
            textSize = baseTextSize * context.resources.configuration.fontScale.coerceAtLeast(1f); this.color = color
            if (horizontal) textSize = textSize.coerceAtMost(height * .7f)
        }
        val persian = WidgetPages.newsRtl(context, text)
        val separator = "   ◆   "
        val body = line(text)
        var source = "$body$separator"
        // Repeats the text until it spans at least two steps, so each two-step page window has
        // text to show. The 48,000-character cap stops the loop on very short text.
        if (horizontal) while (Layout.getDesiredWidth(source, paint) < travel * 2 && source.length < 48_000) source += "$body$separator"
        val direction = if (persian) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        val strip = if(horizontal)StaticLayout.Builder.obtain(source,0,source.length,paint,ceil(Layout.getDesiredWidth(source,paint)).toInt()+8).setTextDirection(direction).setIncludePad(false).setMaxLines(1).build()else null
        // Vertical mode scrolls distinct non-blank lines. It falls back to one empty row, so a
        // blank text still yields a row to lay out.
        val items=text.lines().map{ line(it) }.filter{x-> x.isNotBlank() }.distinct().ifEmpty{listOf("")}.toMutableList()
        val lineHeight=(paint.fontSpacing+8f).coerceAtLeast(24f)
        // Repeats the rows until they cover four steps of travel.
        if(!horizontal) { val original=items.toList(); while(items.size*lineHeight<travel*4) items+=original }
        val contentSize = if(horizontal) strip!!.width else ceil(items.size*lineHeight).toInt()
        // Rounds up to whole steps, with at least two. For example, 700 px of content with a 320
        // px travel gives 3 pages and a 960 px cycle.
        val pages = ceil(contentSize.toDouble()/travel).toInt().coerceAtLeast(2)
        val count = if (clocked && NewsTickerClock.exact(context)) minOf(pages, 6) else pages
        val cycle = pages * travel
        val elapsed = if (clocked) NewsTimeline.elapsed(context) else persistentElapsed(context, "v401|$horizontal|$width|$height|$text")
        val flipInterval = interval(travel, horizontal)
        // Sub-page progress within the current flip interval, in pixels, which shifts every page
        // by the same amount.
        val phase = if (clocked) NewsTimeline.distance(context, cycle).toFloat() else (elapsed % flipInterval).toFloat() * travel / flipInterval
        // Stretches the content to exactly fill the cycle so the wrap point lines up. In the
        // example above this is 960/700 ≈ 1.37.
        val scale = cycle.toFloat() / contentSize
        // Render scale is capped by display density, 1.5x, a 4096px tile edge and a pixel budget shared by all pages.
        val contentWidth = if (horizontal) travel * 2 else width
        val contentHeight = if (horizontal) height else travel * 2
        val displayDensity = context.resources.displayMetrics.density
        // The last term keeps all pages within about 800,000 bytes at 4 bytes per pixel. For a
        // 640×60 horizontal window with 3 pages this gives sqrt(800000/460800) ≈ 1.32.
        val renderScale = minOf(displayDensity, 1.5f, 4_096f / maxOf(contentWidth, contentHeight), sqrt(800_000f / (contentHeight * (contentWidth.toFloat() * count) * 4f)))
        // Along the scroll axis the size is rounded to an even pixel count, so each of the two
        // steps gets a whole number of pixels: 640 × 1.32 / 2 → 422, times 2 is 844.
        val bitmapWidth = if (horizontal) ((contentWidth * renderScale / 2).roundToInt().coerceAtLeast(1) * 2) else (contentWidth * renderScale).roundToInt().coerceAtLeast(1)
        val bitmapHeight = if (horizontal) (contentHeight * renderScale).roundToInt().coerceAtLeast(1) else ((contentHeight * renderScale / 2).roundToInt().coerceAtLeast(1) * 2)
        val motion = RemoteViews(context.packageName, layoutId(context, "ticker_motion_${if (horizontal) if (persian) "rtl" else "ltr" else "up"}_$travel")).apply { setContentDescription(R.id.ticker_pages, text) }
        val fixedRows=if(horizontal)emptyList<StaticLayout>() else items.map{value->StaticLayout.Builder.obtain(value,0,value.length,TextPaint(paint),(width-8).coerceAtLeast(1)).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(if(persian)TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR).setIncludePad(false).build()}
        for (index in 0 until count) {
            // Each page sees the content shifted one more step. For RTL horizontal text the page
            // order is reversed and phase is subtracted, so the text moves the other way. Adding
            // cycle before the final modulo keeps the offset non-negative.
            val offset = (if (horizontal && persian) ((if (clocked) cycle - travel - width - index * travel else (pages - 2 - index) * travel) - phase) % cycle + cycle else index * travel + phase) % cycle
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).apply { density = (DisplayMetrics.DENSITY_DEFAULT * renderScale).roundToInt().coerceAtLeast(1) }
            val bitmapCanvas = Canvas(bitmap).apply { scale(bitmapWidth.toFloat() / contentWidth, bitmapHeight.toFloat() / contentHeight) }
            // Draws the content at three positions a cycle apart so a window that straddles the
            // wrap point is fully covered. Copies that fall entirely outside the window are
            // skipped.
            for (lap in -1..1) {
                val start = lap * cycle - offset
                if (start < travel * 2 && start + cycle > 0) {
                    bitmapCanvas.save()
                    // Vertical rows are drawn only when they intersect the window. Each row is
                    // centred in its scaled slot and inset 4 px to match the width-8 layout width.
                    if(horizontal)run{bitmapCanvas.translate(start,(height-strip!!.height)/2f);bitmapCanvas.scale(scale,1f);strip.draw(bitmapCanvas)}else{bitmapCanvas.translate(4f,start);fixedRows.forEachIndexed{row,drawRow->val y=row*lineHeight*scale;val rowY=start+y;if(rowY+lineHeight*scale>=0&&rowY<travel*2){bitmapCanvas.save();bitmapCanvas.translate(0f,y+(lineHeight*scale-drawRow.height)/2f);drawRow.draw(bitmapCanvas);bitmapCanvas.restore()}}}
                    bitmapCanvas.restore()
                }
            }
            motion.addView(R.id.ticker_pages, RemoteViews(context.packageName, layoutId(context, "ticker_strip_${if (horizontal) "x" else "y"}_$travel")).apply { setImageViewBitmap(R.id.ticker_image, bitmap) })
        }
        // Starts the container on the page that matches the elapsed time.
        motion.setInt(R.id.ticker_pages, "setDisplayedChild", if (clocked) 0 else (elapsed / flipInterval % count).toInt())
        // A fontInactiveId of 0 means there is no font view to hide.
        views.setViewVisibility(inactiveId, View.GONE); if(fontInactiveId!=0)views.setViewVisibility(fontInactiveId, View.GONE); views.setViewVisibility(activeId, View.VISIBLE)
        // Clearing the views first stops repeated binds from stacking motion views.
        views.removeAllViews(activeId); views.setContentDescription(activeId, text); views.addView(activeId, motion)
    }
    /**
     * Uses wall-clock time so the start survives a reboot. A stored start that is missing or lies
     * in the future is reset to now.
     */
    private fun persistentElapsed(context: Context, key: String): Long {
        val preferences = Store(context).prefs
        val identity = "ticker.epoch.${key.hashCode().toUInt().toString(16)}"
        val now = System.currentTimeMillis()
        var start = preferences.getLong(identity, 0L)
        if (start <= 0L || start > now) {
            start = now
            // Before adding a new start, removes the oldest stored starts so at most 127 remain.
            // With 130 stored, 3 are dropped and the total becomes 128.
            val cacheEditor=preferences.edit(); val old=preferences.all.filterKeys{it.startsWith("ticker.epoch.")}; if(old.size>=128)old.entries.sortedBy{(it.value as? Long)?:0L}.take(old.size-127).forEach{cacheEditor.remove(it.key)}
            cacheEditor.putLong(identity, start).apply()
        }
        return now - start
    }
    /**
     * Throws IllegalStateException when no layout with that name exists, for example when travel
     * has no matching ticker layout.
     */
    private fun layoutId(context: Context, name: String) = context.resources.getIdentifier(name, "layout", context.packageName).also { check(it != 0) }
}
