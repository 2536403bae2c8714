/*
 * Reads the text-size percentages stored in Store preferences and turns them into clamped scale
 * factors and scaled pixel sizes.
 */
package ir.mivavia.silent

import android.content.Context
import android.util.TypedValue

object DisplayScale {
    fun appPercent(c: Context) = Store(c).prefs.getInt("app.textPercent", 100).coerceIn(90, 160)
    fun widgetPercent(c: Context, id: Int? = null): Int {
        val prefs = Store(c).prefs
        val global = prefs.getInt("widget.textPercent", 100)
        // A per-widget key falls back to the global value, then to 100. A stored 200 clamps to
        // 180.
        return prefs.getInt(if (id == null) "widget.textPercent" else "widget.$id.textPercent", global).coerceIn(90, 180)
    }
    fun widget(c: Context, id: Int) = widgetPercent(c, id) / 100f
    fun sp(c: Context, size: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, size, c.resources.displayMetrics,
    )
}
