/*
 * Builds a preview of the widget by rendering its real RemoteViews against draft settings that
 * exist only in memory, then cutting the rendered rows into separate slices. Live preferences are
 * copied into MemoryPreferences, and PreviewContext routes the "mivavia" preferences to that copy.
 * create writes the draft into that copy before rendering, because the renderer reads its settings
 * through the same context. The rendered view is measured and laid out at a fixed pixel size so
 * each row has real bounds to cut from.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * پیش‌نمایش سکوها را از همان RemoteViews رندرر واقعی ویجت می‌سازد؛ تنظیمات پیش‌نویس در
 * حافظه commit می‌شود، ارتفاع‌های واقعی RemoteViews خوانده می‌شود و هر سکو جداگانه برش می‌خورد.
 */
object CalendarPreviewScene {
    /**
     * Holds the rendered root, one slice per draft piece in draft order, and the pixel size used
     * to measure the root.
     */
    data class Scene(
        val root: View,
        val pieces: List<CalendarSlice>,
        val width: Int,
        val height: Int,
    )

    fun create(
        c: Context,
        id: Int,
        draft: List<CalendarPiece>,
        widthDp: Int,
    ): Scene {
        require(draft.isNotEmpty())
        /**
         * Live preferences seed the in-memory copy, so the preview starts from the real settings.
         * Draft writes go through PreviewContext, which serves "mivavia" from memory.
         */
        val live = Store(c).prefs.all
        val preview = PreviewContext(c, live)
        val store = Store(preview)
        /**
         * Each "n:" piece gets a negative "a:" key derived from its index, so index 2 becomes
         * "a:-100002". This lets it be stored in additions like other "a:" entries.
         */
        val editable = draft.mapIndexed { index, piece ->
            if (piece.key.startsWith("n:")) piece.copy(key = "a:${-100_000 - index}") else piece
        }
        val ext = JSONArray()
        /**
         * Every "a:" key must parse as an Int once the prefix is removed, or toInt throws
         * NumberFormatException.
         */
        editable.filter { it.key.startsWith("a:") }.forEach {
            ext.put(JSONObject().put("key", it.key.removePrefix("a:").toInt()).put("mode", it.mode))
        }
        /**
         * The upper and controls settings fall back to "none" when no piece has that key. The
         * clock and occasion flags both follow whether any piece uses "hero".
         */
        store.prefs.edit()
            .putString("widget.$id.moduleOrder", editable.joinToString(",") { it.key })
            .putString("widget.$id.additions", ext.toString())
            .putString("widget.$id.upper", editable.firstOrNull { it.key == "upper" }?.mode ?: "none")
            .putString("widget.$id.controls", editable.firstOrNull { it.key == "lower" }?.mode ?: "none")
            .putBoolean("widget.$id.show.dates", editable.any { it.mode == "dates" })
            .putBoolean("widget.$id.show.clock", editable.any { it.mode == "hero" })
            .putBoolean("widget.$id.show.occasion", editable.any { it.mode == "hero" })
            .commit()
        /**
         * Gives 50 dp per piece plus 30, clamped to 180 to 480. For example, 2 pieces give 130 and
         * become 180, 6 give 330, and 10 give 530 and become 480.
         */
        val heightDp = (draft.size * 50 + 30).coerceIn(180, 480)
        val widthPx = Ui.dp(c, widthDp)
        val heightPx = Ui.dp(c, heightDp)
        val views = CombinedContent.preview(preview, id, widthDp, heightDp) {
            Widgets.render(preview, id, 5)
        }
        /**
         * Measuring and laying out with EXACTLY specs gives every row a final top, left and
         * height, which the slicing below reads.
         */
        val root = views.apply(c, FrameLayout(c))
        root.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, widthPx, heightPx)
        val source = root.findViewById<LinearLayout>(R.id.combined_stack)
        /**
         * Rows that are GONE or have zero height are skipped, so the remaining count must equal
         * the draft size or the check throws IllegalStateException.
         */
        val rows = (0 until source.childCount).map { source.getChildAt(it) }
            .filter { it.visibility != View.GONE && it.height > 0 }
        check(rows.size == draft.size) { "تعداد بخش‌های پیش‌نمایش هماهنگ نیست." }
        val back = root.findViewById<ImageView>(R.id.widget_back)
        /**
         * The first slice starts at 0, the last ends at heightPx, and each other slice runs from
         * its row's top to the next row's top. With rows at 10, 60 and 120 and a height of 180,
         * this gives 0–60, 60–120 and 120–180. Each slice gets its own mutated copy of the
         * background and divider drawables.
         */
        val pieces = rows.mapIndexed { index, row ->
            val y0 = if (index == 0) 0 else row.top
            val y1 = if (index == rows.lastIndex) heightPx else rows[index + 1].top
            CalendarSlice(
                c,
                row,
                checkNotNull(back.drawable.constantState).newDrawable(c.resources).mutate(),
                back.imageAlpha,
                widthPx,
                heightPx,
                y0,
                y1,
                row.left,
                row.top - y0,
                row.width,
                row.height,
                index == 0,
                index == rows.lastIndex,
                if (index < rows.lastIndex) source.dividerDrawable?.constantState?.newDrawable(c.resources)?.mutate() else null,
                row.bottom - y0,
                source.dividerDrawable?.intrinsicHeight ?: 0,
            ).apply {
                // The tag uses the draft key as given, not the substituted "a:" key.
                tag = "widget-native-${draft[index].key}"
            }
        }
        return Scene(root, pieces, widthPx, heightPx)
    }

    /**
     * Returns itself for the application and device-protected contexts, so code that switches to
     * those contexts still reaches the in-memory preferences. Other preference names go to real
     * storage.
     */
    private class PreviewContext(base: Context, values: Map<String, *>) : ContextWrapper(base.applicationContext) {
        private val memory = MemoryPreferences(values)

        override fun getApplicationContext(): Context = this

        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            if (name == "mivavia") memory else super.getSharedPreferences(name, mode)

        override fun createDeviceProtectedStorageContext(): Context = this
    }

    /**
     * Getters return the default when a key is missing or holds a different type. Listeners are
     * ignored, so no change notifications are sent.
     */
    private class MemoryPreferences(seed: Map<String, *>) : SharedPreferences {
        private val values = seed.toMutableMap()

        override fun getAll(): MutableMap<String, *> = values.toMutableMap()
        override fun getString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue
        override fun getStringSet(key: String, defaultValue: MutableSet<String>?): MutableSet<String>? =
            (values[key] as? Set<*>)?.filterIsInstance<String>()?.toMutableSet() ?: defaultValue
        override fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue
        override fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue
        override fun getFloat(key: String, defaultValue: Float): Float = values[key] as? Float ?: defaultValue
        override fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue
        override fun contains(key: String): Boolean = values.containsKey(key)
        override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
            // A null value marks a removal. commit clears the map first when clear was requested,
            // then applies the edits, and returns true.
            private val edits = mutableMapOf<String, Any?>()
            private var clear = false
            override fun putString(key: String, value: String?) = apply { edits[key] = value }
            override fun putStringSet(key: String, value: MutableSet<String>?) = apply { edits[key] = value?.toSet() }
            override fun putInt(key: String, value: Int) = apply { edits[key] = value }
            override fun putLong(key: String, value: Long) = apply { edits[key] = value }
            override fun putFloat(key: String, value: Float) = apply { edits[key] = value }
            override fun putBoolean(key: String, value: Boolean) = apply { edits[key] = value }
            override fun remove(key: String) = apply { edits[key] = null }
            override fun clear() = apply { clear = true }
            override fun commit(): Boolean {
                if (clear) values.clear()
                edits.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
                return true
            }
            override fun apply() { commit() }
        }
        override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = Unit
        override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = Unit
    }
}
