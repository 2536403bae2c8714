/*
 * Keeps the ordered list of rows shown by a combined calendar widget, and converts that list to
 * and from JSON, preferences and RemoteViews. read rebuilds the rows from the per-widget flags
 * kept by CombinedContent and CalendarAdditions, then sorts them by the stored moduleOrder key
 * list. save checks the rows and refuses to drop a timer row whose countdown is running. It gives
 * new added rows fresh negative keys and writes every per-widget preference in one commit, and
 * only after that creates or deletes countdown state. prepare calls read and fills combined_stack
 * in that order.
 */
package ir.mivavia.silent

import android.content.Context
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CalendarDesign {
    /**
     * decode and save accept only these modes.
     */
    internal val modes = listOf(
        "dates", "hero", "news", "prayer", "timer", "silent", "upcoming"
    )

    fun getModes(): List<String> = modes

    /**
     * Any mode not listed here, including "upcoming", gets the last label.
     */
    fun label(mode: String) = when (mode) {
        "dates" -> "سه تاریخ"
        "hero" -> "ساعت و مناسبت‌ها"
        "news" -> "خبر تک‌خطی"
        "prayer" -> "اوقات اذان"
        "silent" -> "سایلنت"
        "timer" -> "تایمر"
        else -> "یادآور معکوس"
    }

    fun icon(mode: String) = when (mode) {
        "dates" -> "calendar"
        "hero", "upcoming", "timer" -> "timer"
        "news" -> "news"
        "prayer" -> "prayer"
        else -> "moon"
    }

    /**
     * In this code the moduleOrder key is written only by save, so a widget counts as active once
     * a layout has been saved for it.
     */
    fun active(c: Context, id: Int) =
        Store(c).prefs.contains("widget.$id.moduleOrder")

    fun encode(rows: List<CalendarPiece>) =
        JSONArray().apply {
            rows.forEach {
                put(JSONObject().put("key", it.key).put("mode", it.mode))
            }
        }.toString()

    /**
     * Throws on malformed JSON, more than 10 rows, an unknown mode or a repeated key.
     */
    fun decode(raw: String): List<CalendarPiece> {
        val a = JSONArray(raw)
        require(a.length() in 0..10)
        return (0 until a.length()).map { i ->
            a.getJSONObject(i).let {
                CalendarPiece(it.getString("key"), it.getString("mode"))
            }
        }.also {
            require(it.all { p -> p.mode in modes })
            require(it.map { p -> p.key }.distinct().size == it.size)
        }
    }

    fun read(c: Context, id: Int): List<CalendarPiece> {
        val old = buildList {
            if (CombinedContent.shown(c, id, "dates")) add(CalendarPiece("dates", "dates"))
            if (CombinedContent.shown(c, id, "clock") ||
                CombinedContent.shown(c, id, "occasion")
            ) add(CalendarPiece("hero", "hero"))
            if (CombinedContent.upper(c, id) != "none")
                add(CalendarPiece("upper", CombinedContent.upper(c, id)))
            if (CombinedContent.controls(c, id) != "none")
                add(CalendarPiece("lower", CombinedContent.controls(c, id)))
            addAll(CalendarAdditions.read(c, id).map { CalendarPiece("a:${it.key}", it.mode) })
        }
        // With no stored order the default empty string splits to a single empty key, so every row
        // falls through to the fallback index.
        val saved = Store(c).prefs.getString("widget.$id.moduleOrder", "")!!.split(',')
        // Keys found in the saved order keep their saved index, and the rest follow in build
        // order. For saved "hero,dates" and old [dates, hero, upper], the indexes are 1, 0 and
        // 2+2=4, giving hero, dates, upper.
        return old.sortedBy { saved.indexOf(it.key).takeIf { i -> i >= 0 } ?: (saved.size + old.indexOf(it)) }
    }

    fun preset(kind: Int) = when (kind) {
        1 -> listOf("dates", "hero", "news")
        2 -> listOf("dates", "hero", "prayer", "timer")
        else -> listOf("dates", "hero", "prayer", "silent", "news")
    }.map {
        // Rows other than dates and hero get an "n:" key, which has no "a:" prefix, so save treats
        // them as new additions.
        CalendarPiece(if (it in listOf("dates", "hero")) it else "n:${UUID.randomUUID()}", it)
    }

    @Synchronized
    fun save(c: Context, id: Int, rows: List<CalendarPiece>): List<CalendarPiece> {
        require(rows.isNotEmpty()) { "حداقل یک بخش به ویجت اضافه کنید." }
        // This round trip runs decode's size, mode and duplicate checks, and the result is thrown
        // away.
        decode(encode(rows))
        require(rows.count { it.mode == "dates" } <= 1 && rows.count { it.mode == "hero" } <= 1)
        val p = Store(c).prefs
        val old = CalendarAdditions.read(c, id)
        // The set holds stored timer additions that do not stay as a timer under the same "a:"
        // key. It also holds the widget id itself when the upper or lower slot held a timer and no
        // upper or lower timer row remains.
        val caught = old.filter { o -> o.mode == "timer" && rows.none { it.key == "a:${o.key}" && it.mode == "timer" } }.map { it.key }.toSet() +
            (id.takeIf { (CombinedContent.upper(c, id) == "timer" || CombinedContent.controls(c, id) == "timer") &&
                rows.none { it.key in listOf("upper", "lower") && it.mode == "timer" } }?.let { setOf(it) } ?: emptySet())
        if (CountdownEngine(c).runs().any { it.widget in caught }) {
            throw IllegalArgumentException("برای حذف ردیف تایمر، ابتدا تایمر فعال آن را متوقف کنید.")
        }
        // The counter is shared by all widgets and is decremented before each use, so the first
        // new key is -101.
        var next = p.getInt("calendar.row.next", -100)
        val additions = mutableListOf<CalendarAddition>()
        val saved = rows.map {
            when (it.key) {
                "dates", "hero", "upper", "lower" -> it
                else -> {
                    val parsed = it.key.removePrefix("a:").toIntOrNull()
                    // An old key is reused only if it is numeric and is among this widget's stored
                    // additions. For example, "a:-101" stays -101 if it was stored, and "n:…"
                    // takes the next lower key.
                    val preserve = it.key.startsWith("a:") && parsed != null && parsed in old.map { row -> row.key }
                    val key = if (preserve) parsed!! else (--next).also { next = it }
                    additions.add(CalendarAddition(key, it.mode))
                    CalendarPiece("a:$key", it.mode)
                }
            }
        }
        // The counter, order, slot modes, show flags and additions go into a single commit. If
        // commit returns false, the method throws before any countdown state is changed.
        if (!p.edit().putInt("calendar.row.next", next)
                .putString("widget.$id.moduleOrder", saved.joinToString(",") { it.key })
                .putString("widget.$id.upper", saved.firstOrNull { it.key == "upper" }?.mode ?: "none")
                .putString("widget.$id.controls", saved.firstOrNull { it.key == "lower" }?.mode ?: "none")
                .putBoolean("widget.$id.show.dates", saved.any { it.mode == "dates" })
                .putBoolean("widget.$id.show.clock", saved.any { it.mode == "hero" })
                .putBoolean("widget.$id.show.occasion", saved.any { it.mode == "hero" })
                .putString("widget.$id.additions", JSONArray().apply {
                    additions.forEach { put(JSONObject().put("key", it.key).put("mode", it.mode)) }
                }.toString())
                .commit()
        ) error("چیدمان ذخیره نشد.")
        // Added keys that are new get initialized, and stored keys that are no longer present get
        // deleted.
        additions.filter { n -> old.none { it.key == n.key } }.forEach { CountdownEngine(c).initialize(it.key) }
        old.filter { o -> additions.none { it.key == o.key } }.forEach { CountdownEngine(c).deleteWidget(it.key) }
        return saved
    }

    fun prepare(c: Context, id: Int, v: RemoteViews) {
        val p = Store(c).prefs
        // Row binders get the accent 0xFF49355F when the theme is 3, and white for any other
        // theme.
        val accent = if (p.getInt("widget.$id.theme", Widgets.DEFAULT_THEME) == 3) 0xFF49355F.toInt() else 0xFFFFFFFF.toInt()
        // The indexes in groups refer to layout names in the array chosen by the widget's block
        // pair.
        val array = JSONObject(c.assets.open("calendar-parts.json").bufferedReader().use { it.readText() })
            .getJSONArray("combined_${CombinedContent.blocks(c, id).first}_${CombinedContent.blocks(c, id).second}")
        val groups = mapOf(
            "dates" to listOf(0), "hero" to listOf(1),
            "upper" to listOf(2, 3), "lower" to listOf(5, 6, 7, 8)
        )
        // The built-in groups that read leaves out are still appended after the saved order, so
        // all four always render.
        val order = read(c, id).map { it.key }
        v.removeAllViews(R.id.combined_stack)
        (order + groups.keys.filter { it !in order })
            .forEach { key ->
                if (key in groups) groups.getValue(key).forEach {
                    v.addView(
                        R.id.combined_stack,
                        RemoteViews(c.packageName, c.resources.getIdentifier(
                            array.getString(it), "layout", c.packageName
                        ))
                    )
                } else CalendarAdditions.read(c, id).firstOrNull { "a:${it.key}" == key }
                    ?.let {
                        val row = RemoteViews(c.packageName, R.layout.calendar_added_row)
                        // Timer rows are bound by addition key through CountdownWidget, and other
                        // modes through CalendarRows with the widget id.
                        if (it.mode == "timer") CountdownWidget.bindCells(
                            c, it.key, row, R.id.calendar_added_cells, accent, true
                        ) else CalendarRows.bind(
                            c, id, row, R.id.calendar_added_cells, it.mode, accent
                        )
                        v.addView(R.id.combined_stack, row)
                    }
            }
        // The layout at index 4 is always added last, below every row.
        v.addView(
            R.id.combined_stack,
            RemoteViews(c.packageName, c.resources.getIdentifier(
                array.getString(4), "layout", c.packageName
            ))
        )
        v.setViewVisibility(R.id.calendar_silent_box, android.view.View.GONE)
    }
}
