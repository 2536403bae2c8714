/*
 * Attaches a two-second hold gesture to a view: a touch-down schedules a main-thread runnable that
 * vibrates and runs the action, while moving past the touch slop, lifting, cancelling or detaching
 * removes it. After it fires, the matching up or cancel event is consumed so the view's ordinary
 * click does not also run.
 */
package ir.mivavia.silent

import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/** DayHold — نگه‌داشتن طولانی (۲ ثانیه) روی یک نما = اجرای action. */
object DayHold {
    fun bind(v: View, action: () -> Unit) {
        val h = Handler(Looper.getMainLooper())
        var x = 0f; var y = 0f; var fired = false
        val run = Runnable {
            fired = true
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            action()
        }
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    x = e.x; y = e.y; fired = false
                    h.postDelayed(run, 2000) // ۲ ثانیه نگه‌داشتن
                }
                MotionEvent.ACTION_MOVE -> {
                    val slop = ViewConfiguration.get(v.context).scaledTouchSlop
                    // Movement is measured as horizontal plus vertical distance, so 6 px right and
                    // 5 px down counts as 11 against the slop.
                    if (Math.abs(e.x - x) + Math.abs(e.y - y) > slop) h.removeCallbacks(run)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    h.removeCallbacks(run)
                    if (fired) return@setOnTouchListener true // بلع رویداد کلیک
                }
            }
            false
        }
        v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { h.removeCallbacks(run) }
        })
    }
}
