/*
 * Draws the cleaned titles as one single-line StaticLayout, tiled across the view and shifted by
 * the shared NewsTimeline position at 0.024 × density pixels per millisecond. While nothing holds
 * it, onDraw requests the next animation frame. A touch freezes the position in held, horizontal
 * drags shift held, and release writes it back through NewsTimeline.seekTo before
 * NewsTickerClock.refresh. A tap maps its x through the same tiling to a title range and opens
 * that title's link. Accessibility scroll actions seek by whole view widths.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs
import kotlin.math.ceil

/** An RTL/LTR ribbon of news titles that travels at a fixed physical speed and can be dragged or tapped. */
class NewsTickerView(
    c: Context,
    titles: List<String>,
    private val links: List<String> = emptyList()
) : View(c) {
    private val text: String
    /**
     * Character span of each cleaned title inside text; linkAt turns a character offset into an
     * index into links through these spans.
     */
    private val ranges: List<IntRange>
    private val rtl: Boolean
    private val paint: TextPaint
    private val strip: StaticLayout
    private val stripWidth: Int
    private val density = c.resources.displayMetrics.density
    /**
     * Non-null while a finger holds the ribbon: the frozen or dragged position in milliseconds,
     * used instead of NewsTimeline.
     */
    private var held: Double? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragged = false
    /**
     * An empty string marks a tap that hit no link, so performClick opens nothing instead of
     * falling back to the centre title.
     */
    private var tappedLink: String? = null
    private val slop = ViewConfiguration.get(c).scaledTouchSlop

    constructor(c: Context, titles: List<String>) : this(c, titles, emptyList())

    init {
        var offset = 0
        ranges = titles.map { item ->
            val clean = item.replace(Regex("\\s+"), " ").trim()
            (offset until offset + clean.length).also {
                // 7 is the length of the separator "   ◆   ". Titles "ab", "cde" give ranges 0..1
                // and 9..11, matching text.
                offset += clean.length + 7
            }
        }
        // The trailing separator makes the seam between tiled copies look like the gap between
        // titles.
        text = titles.joinToString("   ◆   ") { it.replace(Regex("\\s+"), " ").trim() } + "   ◆   "
        rtl = WidgetPages.newsRtl(c, text)
        paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.ink; textSize = 17f * c.resources.displayMetrics.scaledDensity
            typeface = FontBook.face(c, FontBook.selected(c))
        }
        // At least 1 so the modulo steps in linkAt and onDraw never divide by zero.
        stripWidth = ceil(Layout.getDesiredWidth(text, paint).toDouble()).toFloat().toInt().coerceAtLeast(1)
        // Two pixels of slack keep the measured text on a single line.
        strip = StaticLayout.Builder.obtain(text, 0, text.length, paint, stripWidth + 2)
            .setIncludePad(false)
            .setTextDirection(if (rtl) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .build()
        tag = "news-continuous-ticker"
        contentDescription = text
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true; isClickable = true
        background = Ui.surface(c, Ui.sky, 12)
    }

    fun positionMillis(): Double = held ?: NewsTimeline.position(context).toDouble()

    fun seekScreens(screens: Int) {
        // Pixels divided by pixels-per-millisecond gives milliseconds. Width 300 at density 2
        // moves 300 / 0.048 = 6250 ms per screen.
        NewsTimeline.seekTo(context, (positionMillis() + screens * width / (0.024 * density)).toLong())
        invalidate(); NewsTickerClock.refresh(context)
    }

    private fun releaseTouch() {
        held?.let {
            held = null
            // Release at the already visible pixel; no replay and no jump.
            NewsTimeline.seekTo(context, it.toLong())
            parent?.requestDisallowInterceptTouchEvent(false)
            invalidate(); NewsTickerClock.refresh(context)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Snapshotting the live position freezes the ribbon at the visible pixel.
            held = NewsTimeline.position(context).toDouble(); downX = e.x; lastX = e.x; downY = e.y
            dragged = false; tappedLink = null
            // Keep the parent from intercepting while the ticker is held.
            parent?.requestDisallowInterceptTouchEvent(true)
            invalidate(); true
        }
        MotionEvent.ACTION_MOVE -> {
            if (held == null) false else if (abs(e.y - downY) > slop && abs(e.y - downY) > abs(e.x - downX)) {
                // A mostly vertical gesture belongs to the launcher/scroll container.
                releaseTouch(); false
            } else {
            // Once past slop, the gesture stays a drag even if the finger returns.
            if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) dragged = true
            val pixelsPerMilli = 0.024 * density
            // Text follows the finger. In LTR a 48 px rightward drag at density 2 lowers held by
            // 1000 ms, and the origin at -offset moves right.
            held = held!! + (e.x - lastX) * (if (rtl) 1 else -1) / pixelsPerMilli; lastX = e.x
            invalidate(); true
            }
        }
        MotionEvent.ACTION_UP -> {
            val tap = !dragged && abs(e.x - downX) <= slop && abs(e.y - downY) <= slop
            // A tap reads the link under the finger before releaseTouch unfreezes the position.
            if (tap) tappedLink = linkAt(e.x) ?: ""
            releaseTouch(); if (tap) performClick(); true
        }
        MotionEvent.ACTION_CANCEL -> { releaseTouch(); true }
        // A second finger ends the hold.
        MotionEvent.ACTION_POINTER_DOWN -> { releaseTouch(); true }
        else -> held != null
    }

    fun linkAt(x: Float): String? {
        // Same wrap as onDraw. Adding stripWidth before the second modulo maps negative positions
        // into [0, stripWidth).
        val offset = ((((positionMillis() * 0.024 * density) % stripWidth) + stripWidth) % stripWidth).toFloat()
        val origin = if (rtl) width - stripWidth + offset else -offset
        // Folds x into one copy of the tiled strip.
        val local = (((x - origin) % stripWidth) + stripWidth) % stripWidth
        val char = strip.getOffsetForHorizontal(0, local)
        // Separator characters fall in no range, so indexOfFirst gives -1, getOrNull gives null,
        // and no link is returned.
        return ranges.indexOfFirst { char in it }.let(links::getOrNull)?.takeIf(String::isNotBlank)
    }

    override fun performClick(): Boolean {
        // Without a tap result, as for a non-touch click, the title under the view centre is
        // opened.
        super.performClick(); (tappedLink ?: linkAt(width / 2f))?.takeIf(String::isNotBlank)?.let { NewsLinks.open(context, it) }
        tappedLink = null; return true
    }

    /**
     * Detaching mid-drag still commits the held position.
     */
    override fun onDetachedFromWindow() { releaseTouch(); super.onDetachedFromWindow() }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isScrollable = true
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> { seekScreens(1); true }
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> { seekScreens(-1); true }
        else -> super.performAccessibilityAction(action, args)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save(); canvas.clipRect(0, 0, width, height)
        val movement = positionMillis() * 0.024 * density
        // stripWidth 1000, movement -250: -250 % 1000 = -250, +1000 = 750, % 1000 = 750.
        val offset = (((movement % stripWidth) + stripWidth) % stripWidth).toFloat()
        val centerY = (height - strip.height) / 2f
        // In RTL the text origin is on the right edge.
        var x = if (rtl) width - stripWidth + offset else -offset
        // Step back to the first copy that starts at or left of the view, then tile rightwards.
        if (rtl) while (x > 0f) x -= stripWidth
        while (x < width) {
            canvas.save(); canvas.translate(x, centerY); strip.draw(canvas); canvas.restore()
            x += stripWidth
        }
        canvas.restore()
        // The continuous loop stops while held; touch handlers call invalidate themselves.
        if (held == null && isShown && windowVisibility == View.VISIBLE) postInvalidateOnAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding the window ends any hold.
        if (visibility == View.VISIBLE) invalidate() else releaseTouch()
    }
}
