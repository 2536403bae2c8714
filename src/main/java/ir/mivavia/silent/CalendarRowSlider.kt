/*
 * Wraps one row view in a frame that the user can drag sideways to bring in the neighbouring row,
 * then commits the step or springs back. Each gesture is sorted by mode into undecided, horizontal
 * drag or vertical scroll. Horizontal moves feed position, which shifts the row and the neighbours
 * it has cached, keyed by delta. When the finger lifts, settle animates the row either a full
 * stride away or back to zero, and finishSnap resets the state before it calls commit with the
 * direction. Long presses go to hold and small taps go to tap. setPeek widens the drawing clip,
 * and preparePeeks builds the neighbours once the view is attached.
 */
package ir.mivavia.silent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

class CalendarRowSlider(
    c: Context,
    private val current: View,
    private val candidate: (Int) -> View?,
    private val commit: (Int) -> Unit,
    private val hold: () -> Unit,
    private val tap: () -> Unit
) : FrameLayout(c) {
    private val slop = ViewConfiguration.get(c).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    // 0 = undecided, 1 = horizontal drag, 2 = vertical scroll
    private var mode = 0
    /**
     * Set by a long press; while it is true, moves are ignored and no tap fires until the next
     * ACTION_DOWN clears it.
     */
    private var held = false
    /**
     * Extra clip width on each side, so neighbours show only as thin strips at the edges.
     */
    private var peek = 0f
    /**
     * Non-null only while a settle animation runs; touches and advance calls are ignored during
     * that time.
     */
    private var motion: ValueAnimator? = null
    private var next: View? = null
    private var offset = 0f
    /**
     * 1 means the next row (reached by dragging left), -1 the previous row, and 0 idle; next holds
     * the matching neighbour or null.
     */
    private var direction = 0
    /**
     * Cache of neighbour views keyed by delta, kept until the view is detached.
     */
    private val neighbors = linkedMapOf<Int, View>()
    private val gestureDetector = GestureDetector(c, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true lets the detector track the whole sequence, so onLongPress can fire.
        override fun onDown(event: MotionEvent) = true
        override fun onLongPress(event: MotionEvent) {
            // A long press counts only before the gesture has become a drag or a scroll.
            if (mode == 0 && isEnabled) {
                held = true
                parent?.requestDisallowInterceptTouchEvent(true)
                performLongClick()
            }
        }
    })
    private val gap get() = Ui.dp(context, 4)
    /**
     * Stride between rows: width 300 plus a gap of 12 gives 312.
     */
    private val distance get() = (width + gap).toFloat()
    val isSettling get() = motion != null
    val displacement get() = offset

    init { clipChildren = false; clipToPadding = false; isClickable = true; isFocusable = true; addView(current, LayoutParams(-1, -1)); setOnClickListener { tap() }; setOnLongClickListener { hold(); true } }
    /**
     * Every touch is taken here, so child rows never receive events themselves.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = true

    fun setPeek(progress: Float) {
        peek = Ui.dp(context, 14) * progress.coerceIn(0f, 1f)
        neighbors.values.forEach { it.visibility = if (peek > 0f || offset != 0f) VISIBLE else INVISIBLE }
        invalidate()
    }

    fun preparePeeks() {
        // Neighbours are built only when they can be seen: the view must be attached and enabled,
        // with a positive peek.
        if (!isAttachedToWindow || !isEnabled || peek <= 0f) return
        neighbor(1)
        neighbor(-1)
        position(offset)
    }

    /**
     * Null results are not cached, so candidate is asked again on each call.
     */
    private fun neighbor(delta: Int): View? = neighbors[delta] ?: candidate(delta)?.also {
        neighbors[delta] = it
        addView(it, LayoutParams(-1, -1))
    }

    // Widen the clip so neighbouring rows can peek in at the edges.
    override fun dispatchDraw(canvas: Canvas) {
        val state = canvas.save()
        canvas.clipRect(-peek, 0f, width + peek, height.toFloat())
        super.dispatchDraw(canvas)
        canvas.restoreToCount(state)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        position(offset)
    }

    /**
     * Neighbour translation is delta*distance + x. With a stride of 312 and x = -100, the +1
     * neighbour sits at 212 and its alpha is .65 + 100/312*.35 ≈ .76.
     */
    private fun position(x: Float) {
        offset = x
        current.translationX = x
        neighbors.forEach { (delta, view) ->
            view.translationX = delta * distance + x
            view.alpha = if (delta == direction) .65f + (abs(x) / distance).coerceIn(0f, 1f) * .35f else .65f
            view.visibility = if (peek > 0f || x != 0f) VISIBLE else INVISIBLE
        }
    }

    /**
     * direction is set even when no neighbour exists, and settle then falls back to zero.
     */
    private fun prepare(delta: Int): Boolean {
        direction = delta
        next = neighbor(delta)
        return next != null
    }

    /**
     * Steps the row from code as if a drag had been released; nothing happens before layout or
     * when no neighbour exists.
     */
    fun advance(delta: Int) {
        if (!isEnabled || motion != null || width == 0 || !prepare(delta)) return
        mode = 1
        settle(true)
    }

    private fun settle(accept: Boolean) {
        // direction 1 gives a target of -312, which moves the row left so the neighbour lands at
        // 0.
        val target = if (accept && next != null) -direction * distance else 0f
        // When animations are disabled, the row jumps straight to the target and finishes at once.
        if (!ValueAnimator.areAnimatorsEnabled()) { position(target); finishSnap(accept); return }
        motion = ValueAnimator.ofFloat(offset, target).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
            addUpdateListener { position(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                // onAnimationEnd also fires after a cancel; this flag keeps a cancelled settle
                // from committing.
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    motion = null
                    if (!cancelled) finishSnap(accept)
                }
            }); start()
        }
    }

    private fun finishSnap(accept: Boolean) {
        // direction is captured before reset clears it.
        val value = direction
        reset()
        if (accept) commit(value)
    }

    private fun reset() { next = null; direction = 0; position(0f); mode = 0; held = false }
    fun cancelGesture() { motion?.cancel(); motion = null; reset(); parent?.requestDisallowInterceptTouchEvent(false) }

    override fun onDetachedFromWindow() {
        cancelGesture()
        // Neighbours are dropped here, so candidate supplies fresh ones after the view is attached
        // again.
        neighbors.values.forEach(::removeView)
        neighbors.clear()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || motion != null) return true
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; mode = 0; held = false; return true }
            MotionEvent.ACTION_MOVE -> when {
                held || mode == 2 -> Unit
                else -> {
                    val dx = event.x - downX; val dy = event.y - downY
                    // The vertical case is tested first; once mode is 2, the rest of the gesture
                    // is left alone.
                    if (mode == 0 && abs(dy) > slop && abs(dy) > abs(dx)) mode = 2
                    else {
                        if (mode == 0 && abs(dx) > slop && abs(dx) > abs(dy)) {
                            mode = 1; parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        if (mode == 1) {
                            val delta = if (dx < 0f) 1 else -1
                            // With a neighbour, the row follows the finger, clamped to ±width.
                            // Without one, it moves only 12%, so dx -200 gives -24.
                            if (prepare(delta)) position(dx.coerceIn(-width.toFloat(), width.toFloat())) else position(dx * .12f)
                        }
                    }
                }
            }
            // The accept threshold is the larger of 36 dp units and 22% of the width; for a width
            // of 400 that is 88. A tap is reported only when the finger stayed within slop and no
            // hold or scroll happened.
            MotionEvent.ACTION_UP -> { parent?.requestDisallowInterceptTouchEvent(false); if (mode == 1) settle(next != null && abs(offset) >= maxOf(Ui.dp(context, 36).toFloat(), width * .22f)) else if (!held && mode != 2 && abs(event.x - downX) < slop && abs(event.y - downY) < slop) performClick() }
            // A cancel or a second pointer aborts the gesture, and a drag springs back without
            // committing.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { parent?.requestDisallowInterceptTouchEvent(false); if (mode == 1) settle(false) else reset() }
        }
        return true
    }
}
