/*
 * Keeps a list of extra calendar rows for each widget id and draws them into a RemoteViews stack.
 * Each row is a negative key plus a mode, stored as a JSON array in shared preferences. Keys come
 * from one shared descending counter, which both add and cloneTemplate advance. Each row's
 * countdown state sits under "countdown.<key>." preferences that CountdownEngine creates and
 * deletes. prepare clears the stack and adds fixed parts, and bind then appends one row view per
 * addition.
 */
package ir.mivavia.silent

import android.content.Context
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

object CalendarAdditions {
    val modes = listOf("timer", "news", "silent", "prayer", "upcoming")
    val labels = listOf("تایمر معکوس", "خبر تک‌خطی", "کنترل‌های سایلنت", "اوقات شرعی", "یادآور معکوس")

    fun ensureDefault(c: Context, id: Int) {
        val prefs = Store(c).prefs
        // Seeding happens only once, so an existing entry is kept even if it is an empty array.
        if (prefs.contains("widget.$id.additions")) return
        // If news already appears in the upper or controls slot, an empty list is stored;
        // otherwise a news row is added.
        val hasNews = CombinedContent.upper(c, id) == "news" || CombinedContent.controls(c, id) == "news"
        if (hasNews) write(c, id, emptyList()) else add(c, id, "news")
    }

    fun read(c: Context, id: Int): List<CalendarAddition> = runCatching {
        val array = JSONArray(Store(c).prefs.getString("widget.$id.additions", "[]"))
        (0 until array.length()).mapNotNull { index ->
            val item = array.getJSONObject(index)
            val mode = item.getString("mode")
            val key = item.getInt("key")
            // Only keys below -1 are accepted, so -1 and above never denote an addition. Duplicate
            // keys keep their first entry, and any parse error yields an empty list.
            if (mode in modes && key < -1) CalendarAddition(key, mode) else null
        }.distinctBy { it.key }
    }.getOrDefault(emptyList())

    fun write(c: Context, id: Int, rows: List<CalendarAddition>) {
        val array = JSONArray()
        rows.forEach { row -> array.put(JSONObject().put("key", row.key).put("mode", row.mode)) }
        check(Store(c).prefs.edit().putString("widget.$id.additions", array.toString()).commit())
    }

    fun add(c: Context, id: Int, mode: String) {
        require(mode in modes)
        val prefs = Store(c).prefs
        // The counter defaults to -100, so the first key is -101, then -102. The key is committed
        // before the row is written.
        val key = prefs.getInt("calendar.row.next", -100) - 1
        check(prefs.edit().putInt("calendar.row.next", key).commit())
        write(c, id, read(c, id) + CalendarAddition(key, mode))
        CountdownEngine(c).initialize(key)
    }

    // Finds the widget whose additions contain the given row key.
    fun host(c: Context, key: Int): Int? {
        // Returns the first widget id whose stored list contains the key.
        if (key >= -1) return null
        return Store(c).prefs.all.keys.asSequence()
            .filter { it.startsWith("widget.") && it.endsWith(".additions") }
            .mapNotNull { it.removePrefix("widget.").removeSuffix(".additions").toIntOrNull() }
            .firstOrNull { hostId -> read(c, hostId).any { it.key == key } }
    }

    fun timerVisible(c: Context, key: Int): Boolean {
        val hostId = host(c, key) ?: return false
        // Requires the host's type to be 5 and the matching row to be in timer mode.
        return Widgets.type(c, hostId) == 5 && read(c, hostId).any { it.key == key && it.mode == "timer" }
    }

    fun remove(c: Context, id: Int, key: Int) {
        // The row's countdown state is dropped before the row leaves the list.
        CountdownEngine(c).deleteWidget(key)
        write(c, id, read(c, id).filterNot { it.key == key })
    }

    fun delete(c: Context, id: Int) {
        read(c, id).forEach { CountdownEngine(c).deleteWidget(it.key) }
        Store(c).prefs.edit().remove("widget.$id.additions").commit()
    }

    fun cloneTemplate(c: Context, id: Int) {
        val rows = read(c, id)
        if (rows.isEmpty()) return
        val prefs = Store(c).prefs
        val cloned = rows.map { row ->
            val key = prefs.getInt("calendar.row.next", -100) - 1
            val editor = prefs.edit().putInt("calendar.row.next", key)
            // Only String and Int values under the old row's prefix are copied to the new prefix.
            prefs.all.filterKeys { it.startsWith("countdown.${row.key}.") }.forEach { (from, value) ->
                val to = from.replace("countdown.${row.key}.", "countdown.$key.")
                when (value) {
                    is String -> editor.putString(to, value)
                    is Int -> editor.putInt(to, value)
                }
            }
            editor.commit()
            row.copy(key = key)
        }
        write(c, id, cloned)
        // Entries like "a:-101" in moduleOrder are renamed to the new keys, and other entries pass
        // through unchanged.
        val map = rows.zip(cloned).associate { (old, copied) -> "a:${old.key}" to "a:${copied.key}" }
        val modules = prefs.getString("widget.$id.moduleOrder", null)
        val changed = modules?.split(',')?.joinToString(",") { map[it] ?: it }
        if (changed != null) prefs.edit().putString("widget.$id.moduleOrder", changed).commit()
    }

    fun prepare(c: Context, id: Int, v: RemoteViews) {
        // When CalendarDesign is active it owns the layout, and bind then does nothing.
        if (CalendarDesign.active(c, id)) {
            CalendarDesign.prepare(c, id, v)
            return
        }
        val rows = read(c, id)
        if (rows.isEmpty()) return
        val layouts = JSONObject(
            c.assets.open("calendar-parts.json").bufferedReader().use { it.readText() }
        ).getJSONArray(CombinedContent.variant(c, id))
        v.removeAllViews(R.id.combined_stack)
        for (index in 0 until layouts.length()) {
            val name = layouts.getString(index)
            val layout = c.resources.getIdentifier(name, "layout", c.packageName)
            v.addView(R.id.combined_stack, RemoteViews(c.packageName, layout))
        }
    }

    fun bind(c: Context, id: Int, v: RemoteViews, ink: Int) {
        if (CalendarDesign.active(c, id)) return
        read(c, id).forEach { row ->
            val container = RemoteViews(c.packageName, R.layout.calendar_added_row)
            // Timer rows bind through CountdownWidget by row key, and other modes through
            // CalendarRows by widget id.
            if (row.mode == "timer") CountdownWidget.bindCells(c, row.key, container, R.id.calendar_added_cells, ink, true)
            else CalendarRows.bind(c, id, container, R.id.calendar_added_cells, row.mode, ink)
            v.addView(R.id.combined_stack, container)
        }
    }
}
