/*
 * Remembers the vertical scroll offset of the first ScrollView in an activity's content, keyed by
 * the activity class and its intent's page, tool and appWidgetId extras. bind stores the outgoing
 * view's offset before switching and reapplies a saved offset just before the next draw. save and
 * restore carry the map through a Bundle, so restore must run before bind for the offsets to
 * apply.
 */
package ir.mivavia.silent

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import java.util.LinkedHashMap

/** یادآوری موقعیت اسکرول برای هر صفحه؛ بدون ذخیرهٔ محتوا. */
class PageMemory(private val activity: Activity) {
    private val positions = LinkedHashMap<String, Int>()
    private var current: ScrollView? = null
    private var currentKey = ""

    /**
     * Depth-first search that returns the first ScrollView found, in child order.
     */
    private fun first(v: View): ScrollView? = when (v) {
        is ScrollView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { first(v.getChildAt(it)) }
        else -> null
    }

    fun capture() {
        // Skipping views not yet laid out keeps an unmeasured 0 from overwriting a saved offset.
        current?.takeIf { it.isLaidOut }?.let { positions[currentKey] = it.scrollY }
    }

    fun bind(content: View) {
        capture()
        // Absent extras appear as -1 or null, giving keys such as "<class>:-1:null:-1".
        currentKey = "${activity.javaClass.name}:${activity.intent.getIntExtra("page", -1)}:" +
            "${activity.intent.getStringExtra("tool")}:${activity.intent.getIntExtra("appWidgetId", -1)}"
        current = first(content)
        val y = positions[currentKey] ?: return
        current?.let {
            // The listener removes itself, so the scroll happens once, after layout is done.
            it.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    it.viewTreeObserver.removeOnPreDrawListener(this)
                    it.scrollTo(0, y)
                    return true
                }
            })
        }
    }

    fun save(out: Bundle) {
        capture()
        out.putBundle("asa.scroll", Bundle().also { b -> positions.forEach { b.putInt(it.key, it.value) } })
    }

    fun restore(state: Bundle?) {
        state?.getBundle("asa.scroll")?.let { b -> b.keySet().forEach { positions[it] = b.getInt(it) } }
    }
}
