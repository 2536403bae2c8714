package ir.mivavia.silent

import android.app.Activity
import android.util.TypedValue
import android.widget.TextView
import java.util.WeakHashMap

object OrientationWatcher {
    private val steps = WeakHashMap<TextView, Int>()

    /** Each call enlarges the screen's scripture text by [step] sp, up to three times, then returns it to its first size. */
    fun adjustFont(a: Activity, step: Float) {
        val view = a.window.decorView.findViewWithTag<TextView>("scripture") ?: return
        val done = steps[view] ?: 0; val next = if (done < 3) done + 1 else 0
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, step, a.resources.displayMetrics)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize + (next - done) * px)
        steps[view] = next
    }
}
