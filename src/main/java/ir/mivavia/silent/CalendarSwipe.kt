package ir.mivavia.silent

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Wraps the month card and turns a clear horizontal drag into swiped(-1) for the previous month or
 * swiped(1) for the next, following the layout: in RTL a drag to the right gives the next month.
 * Other touches pass through, so taps, day holds and this view's long-press and drop still work.
 */
class CalendarSwipe(c: Context, private val swiped: (Int) -> Unit) : FrameLayout(c) {
    private val slop = ViewConfiguration.get(c).scaledTouchSlop
    private var x = 0f
    private var y = 0f
    private var dragging = false

    /** Starts the drag once the move passes the slop and is more across than down. */
    private fun track(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x = e.x; y = e.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (!dragging && abs(e.x - x) > slop && abs(e.x - x) > abs(e.y - y)) {
                dragging = true; cancelLongPress(); isPressed = false; parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onInterceptTouchEvent(e: MotionEvent) = track(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!track(e)) return super.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            dragging = false
            parent?.requestDisallowInterceptTouchEvent(false)
            // The same threshold as CalendarRowSlider: 36dp or 22% of the width, whichever is larger.
            val dx = e.x - x
            if (e.actionMasked == MotionEvent.ACTION_UP && abs(dx) >= maxOf(Ui.dp(context, 36).toFloat(), width * .22f))
                swiped(if ((dx > 0) == (L.direction(context) == View.LAYOUT_DIRECTION_RTL)) 1 else -1)
        }
        return true
    }
}
