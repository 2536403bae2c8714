/*
 * Builds the app's grid-style home-screen widgets from a JSON layout saved per widget id in
 * preferences, and keeps them refreshed. The layout holds a row count, a default or per-row column
 * count and one flat array of module keys. The row and column helpers turn a row and column into
 * an index in that array. update checks the id, reads or creates the config, and hands the
 * widget's size to render. render draws each row, asks content for each cell's text and attaches a
 * tap action that either starts an activity or sends a broadcast. updateAll repeats this for every
 * placed widget of the three providers, and each update then reschedules the calendar and news
 * refresh clocks.
 */
package ir.mivavia.silent

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.DateFormat
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CustomWidgets {
    /**
     * Upper bound on rows, enforced both by the clamp in rows() and by the require in writeRows().
     */
    const val MAX_ROWS = 64
    /**
     * valid() accepts only widgets whose provider class is in this list, and updateAll walks the
     * ids of each one; names lists a title for each provider in the same order.
     */
    val providers = listOf(CustomWidget::class.java, ReminderWidget::class.java, NewsWidget::class.java)
    val names = listOf("ویجت اختصاصی", "ویجت یادآورها", "ویجت خبرها")
    /**
     * Keys that module() accepts: timer0 to timer4 followed by the named modules; any other key
     * becomes "dates" unless it starts with "note:".
     */
    val modules = (0..4).map { "timer$it" } + listOf(
        "dates",
        "prayer",
        "reminder",
        "notes",
        "weather",
        "news",
        "qibla",
        "dhikr",
        "prayers",
        "convert",
        "silent0",
        "silent1",
        "silent2",
        "silent3",
        "stop",
        "clock",
        "month",
        "events",
        "salams",
        "lunar",
        "place",
        "azan",
        "themes",
        "settings"
    )

    /**
     * Timer and silent keys get a 1-based number, so "timer2" shows as timer 3; keys not handled
     * here fall through to HomeTiles.label.
     */
    fun label(k: String) = when (k) {
        "dates" -> "تاریخ‌ها"
        "clock" -> "ساعت"
        "month" -> "تقویم ماه"
        "events" -> "مناسبت‌های روز"
        "prayer" -> "اوقات شرعی"
        "reminder" -> "یادآورها"
        "stop" -> "پایان سایلنت"
        else -> if (k.startsWith("timer")) "تایمر ${
            k.removePrefix(
                "timer"
            ).toIntOrNull()?.plus(1)
        }" else if (k.startsWith("silent")) "سایلنت ${
            k.removePrefix(
                "silent"
            ).toIntOrNull()?.plus(1)
        }" else if (k.startsWith("note:")) "یادداشت" else HomeTiles.label(k)
    }

    /**
     * An unknown id gives null widget info and so false, as does a provider from another package
     * or a class outside providers.
     */
    fun valid(c: Context, id: Int): Boolean = AppWidgetManager.getInstance(c.applicationContext)
        .getAppWidgetInfo(id)
        ?.provider?.takeIf { it.packageName == c.packageName }
        ?.className?.let { name ->
        providers.any { it.name == name }
    } ?: false

    /**
     * Default layout: a single 1x1 cell showing the given module, with theme 0.
     */
    fun initial(module: String = "dates") = JSONObject()
        .put("rows", 1)
        .put("cols", 1)
        .put("cells", JSONArray().put(module))
        .put("theme", 0)

    /**
     * Order of preference: the config saved for this id; for the reminder or news providers a
     * one-cell layout of that module; otherwise the shared "custom.template", then initial(). Text
     * that fails to parse falls back to initial(preset).
     */
    fun read(c: Context, id: Int): JSONObject {
        val p = Store(c).prefs
        val info = AppWidgetManager.getInstance(c.applicationContext).getAppWidgetInfo(id)
        // Chooses the preset from the provider class, so an id the manager does not know ends up
        // as "dates".
        val preset = when (info?.provider?.className) {
            ReminderWidget::class.java.name -> "reminder"
            NewsWidget::class.java.name -> "news"
            else -> "dates"
        }
        // This stays null until the first read of a widget that passes valid() saves its config.
        // Negative ids and ids that valid() rejects are never written, so their config is rebuilt
        // on every read; if commit() fails, check() throws.
        val saved = p.getString("custom.$id", null)
        val value = runCatching {
            val raw = saved ?: if (preset == "dates") p.getString("custom.template", null) ?: initial().toString() else initial(preset).toString()
            JSONObject(raw)
        }.getOrElse { initial(preset) }
        // The first read of a placed widget stores the resolved config for it.
        if (saved == null && id >= 0 && valid(
                c,
                id
            )
        ) check(p.edit().putString("custom.$id", value.toString()).commit())
        return value
    }

    /**
     * Uses rowCols[row] when it exists and is a number, otherwise "cols", and clamps the result to
     * 1..5. With rowCols [3,2] and cols 1, row 0 gives 3, row 1 gives 2 and row 2 gives 1.
     */
    fun columns(config: JSONObject, row: Int) =
        (config.optJSONArray("rowCols")?.optInt(row, config.optInt("cols", 1))
            ?: config.optInt("cols", 1)).coerceIn(1, 5)

    fun rows(config: JSONObject) = config.optInt("rows", 1).coerceIn(1, MAX_ROWS)
    /**
     * Total number of cells; for two rows with rowCols [3,2] this is 5.
     */
    fun count(config: JSONObject) = (0 until rows(config)).sumOf { columns(config, it) }
    /**
     * The module key of every cell, in flat array order.
     */
    fun selected(config: JSONObject) = (0 until count(config)).map { module(config, it) }
    /**
     * Splits the flat cells back into rows, each row starting at offset(config, r).
     */
    fun rowItems(config: JSONObject) =
        (0 until rows(config)).map { r -> (0 until columns(config, r)).map { module(config, offset(config, r) + it) } }

    /**
     * The reverse of rowItems. It throws IllegalArgumentException for zero rows, more than
     * MAX_ROWS, or any row with 0 or more than 5 cells. The "cols" field stays untouched, but
     * rowCols now sets the width of every row.
     */
    fun writeRows(config: JSONObject, items: List<List<String>>) {
        require(items.size in 1..MAX_ROWS && items.all { it.size in 1..5 })
        config.put("rows", items.size).put("rowCols", JSONArray(items.map { it.size }))
            .put("cells", JSONArray(items.flatten()))
    }

    /**
     * Without a slot this matches any timer cell, and with a slot only "timer<slot>"; because it
     * goes through read(), it may save a config on the first call.
     */
    fun timerVisible(c: Context, id: Int, slot: Int? = null) = valid(c, id) && selected(
        read(
            c,
            id
        )
    ).any {
        if (slot == null) it.startsWith("timer") else it == "timer$slot"
    }

    /**
     * Flat index of the first cell in a row, found by adding the widths of the rows above it: with
     * [3,2], row 1 starts at 3.
     */
    fun offset(config: JSONObject, row: Int) =
        (0 until row).sumOf { columns(config, it) }

    /**
     * A missing index or an unrecognized key gives "dates", so a config that is too short or stale
     * still renders.
     */
    fun module(config: JSONObject, index: Int): String =
        config.optJSONArray("cells")?.optString(index, "dates")
            ?.takeIf { it in modules || it.startsWith("note:") } ?: "dates"

    /**
     * Each widget is updated on its own; an exception is logged through Diagnostics and the loop
     * moves on to the next id.
     */
    fun updateAll(c: Context) {
        val m = AppWidgetManager.getInstance(c.applicationContext)
        providers.forEach { p ->
            m.getAppWidgetIds(ComponentName(c, p)).forEach {
                try {
                    update(c, it)
                } catch (e: Exception) {
                    Diagnostics.record(c, "ویجت اختصاصی", e)
                }
            }
        }
    }

    /**
     * Tap targets for cells that open an activity. Note keys open the notes tool, and any module
     * not listed goes to ToolsActivity with its own key as the tool name.
     */
    private fun intent(c: Context, module: String) = when (module) {
        "dates", "clock", "month", "events", "reminder" ->
            Intent(c, CalendarActivity::class.java).putExtra("reminders", module == "reminder")
        "prayer", "azan" -> Intent(c, AzanSettingsActivity::class.java)
        "place" -> Intent(c, PlaceSearchActivity::class.java)
        "qibla" -> Intent(c, QiblaActivity::class.java)
        "lunar" -> Intent(c, AppearanceActivity::class.java).putExtra("lunarOnly", true)
        "themes", "settings" -> Intent(c, MainActivity::class.java).putExtra("page", 3)
        "salams" -> Intent(c, ZiyaratActivity::class.java)
        else -> Intent(c, ToolsActivity::class.java).putExtra(
            "tool", if (module.startsWith("note:")) "notes"
            else module
        )
    }

    /**
     * Plain text for a module, used both as cell content and in the content description; keys it
     * does not know give an empty string. For "silentN" it shows preset N from Store, and a
     * missing preset shows a fallback message.
     */
    fun content(c: Context, k: String): String {
        val data = CalendarData(c)
        val language = L.code(c)
        return when (k) {
            "dates" -> listOf("solar", "gregorian", "lunar").joinToString("\n") {
                // One line per calendar, in the order solar, gregorian, lunar; only the lunar date
                // receives lunarAdjust, because the other calendars ignore it.
                Presentation.orderedDate(
                    Presentation.date(
                        data.today(),
                        it,
                        false,
                        language,
                        data.lunarAdjust()
                    )
                )
            }
            "clock" -> LocalTime.now(data.zone()).let { Presentation.time(it.hour * 60 + it.minute, language) }
            "month" -> Presentation.monthName("solar", CalendarMath.solar(data.today()).month, language)
            "events" -> data.events(data.today()).titles
                .joinToString("\n") { L.tr(c, it) }
                .ifBlank { L.tr(c, "مناسبت ثبت‌شده‌ای برای این روز نیست.") }
            "prayer" -> listOf(0 to "صبح", 2 to "ظهر", 4 to "مغرب").joinToString(" • ") { (prayer, name) ->
                L.tr(c, name) + " " + Presentation.time(data.prayers(data.today()).minute(prayer), language)
            }
            "reminder" -> Reminders(c).items()
                .filter { it.status != "done" }
                .sortedWith(compareBy<Reminder> { it.status != "due" }.thenBy { it.due })
                .take(12)
                .joinToString("\n") {
                    // Reminders reach this point with done ones removed, those with status "due"
                    // sorted first (false sorts before true), then by earliest due time, with at
                    // most 12 kept. Each time is shown in the reminder's own saved zone.
                    val z = Instant.ofEpochMilli(
                        it.due
                    ).atZone(ZoneId.of(it.zone))
                    // The icon key is stored per reminder id, with "bell" as the default, and
                    // ReminderIcons turns it into a mark.
                    ReminderIcons.mark(Store(c).prefs.getString("reminder.${it.id}.icon", "bell")!!) + " " +
                            it.title + " • " + Presentation.time(z.hour * 60 + z.minute, language)
                }.ifBlank { L.tr(c, "هنوز یادآوری ثبت نشده است.") }
            "notes" -> Notes.summary(c)
            "weather" -> WeatherData.summary(c) + "\n" + data.place().name + "\n" +
                    L.tr(c, "آخرین دریافت") + " " + (Store(c).prefs.getLong("weather.updated", 0L)
                .takeIf { it > 0 }
                ?.let {
                    // The short style for both the date and the time. A stored time of 0 means
                    // never fetched and shows "—".
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(Date(it))
                } ?: "—")
            "news" -> NewsData.read(c).joinToString(" • ") { it.title }
                .ifBlank { L.tr(c, "برای دریافت خبرها لمس کنید") }
            "convert" -> Presentation.orderedDate(
                Presentation.date(
                    data.today(),
                    "solar",
                    false,
                    language
                )
            ) +
                    "\n⇄\n" + Presentation.orderedDate(
                Presentation.date(
                    data.today(),
                    "gregorian",
                    false,
                    language
                )
            )
            "qibla" -> QiblaMath.bearing(data.place().latitude, data.place().longitude)?.let {
                // Formatting with Locale.US always gives a '.' separator and one decimal, such as
                // "123.4°", before L.num localizes the digits; a null bearing shows "—".
                L.num(c, Locale.US.let { l ->
                    "%.1f°".format(l, it)
                }) + "\n" + L.tr(c, "از شمال؛ برای جهت زنده لمس کنید")
            } ?: "—"
            "dhikr" -> DhikrCatalog.selected(c).text + "\n" + L.num(c, DhikrCatalog.count(c))
            "prayers" -> L.tr(c, "نمازهای قضا") + " • " +
                    L.num(
                        c,
                        Store(c).prefs.all.count {
                            // Counts preference entries under "prayer.log." whose stored value
                            // equals the Int 2.
                            it.key.startsWith("prayer.log.") && it.value == 2
                        }
                    )
            "place" -> data.place().name
            "travel" -> Store(c).prefs.getString("travel.home.name", null)
                ?: L.tr(c, "انتخاب وطن")
            "salams" -> L.tr(c, label(k))
            "lunar" -> Presentation.orderedDate(
                Presentation.date(
                    data.today(),
                    "lunar",
                    true,
                    language,
                    data.lunarAdjust()
                )
            )
            "azan" -> L.tr(c, label(k))
            "themes", "settings" -> L.tr(c, label(k))
            "stop" -> L.tr(c, "سه ضربه برای پایان سایلنت")
            else -> if (k.startsWith("note:")) Notes.summary(
                c,
                k.removePrefix("note:")
            ) else if (k.startsWith("silent")) Store(c).presets()
                .getOrNull(k.removePrefix("silent").toIntOrNull() ?: 0)
                ?.let { L.tr(c, it.caption) + "\n" + L.tr(c, "سه ضربه") }
                ?: L.tr(c, "زمانی انتخاب نشده است") else ""
        }
    }

    /**
     * Ids that fail valid() are skipped, and in that case nothing is scheduled either.
     */
    fun update(c: Context, id: Int) {
        if (!valid(c, id)) return
        AppWidgetManager.getInstance(c.applicationContext).let { m ->
            val o = m.getAppWidgetOptions(id)
            val config = read(c, id)
            m.updateAppWidget(
                id,
                render(
                    c,
                    id,
                    config,
                    o.getInt("appWidgetMinWidth", 320).coerceIn(90, 1000),
                    o.getInt("appWidgetMaxHeight", 180).coerceIn(55, 1600)
                )
            )
        }
        // Both refresh schedules are renewed after every successful update.
        CalendarRefresh.schedule(c); NewsTickerClock.schedule(c)
    }

    fun render(c: Context, id: Int, config: JSONObject, width: Int, height: Int): RemoteViews {
        val rows = rows(config)
        // Keeps 40 units for the header and splits the rest between the rows, with a floor of 20:
        // a height of 180 with 2 rows gives 70 per row.
        val rowHeight = ((height - 40) / rows).coerceAtLeast(20)
        val v = RemoteViews(c.packageName, R.layout.custom_widget)
        val tones = intArrayOf(
            R.drawable.widget_glass,
            R.drawable.widget_green,
            R.drawable.widget_smoke,
            R.drawable.widget_lavender
        )
        // The theme index is clamped to 0..3 and picks one of the four backgrounds, so
        // out-of-range values still render.
        v.setInt(
            R.id.custom_root,
            "setBackgroundResource",
            tones[config.optInt("theme", 0).coerceIn(0, 3)]
        )
        v.removeAllViews(R.id.custom_rows)
        v.setTextViewText(R.id.custom_brand, "آسا")
        // Using the widget id as the request code keeps each widget's edit PendingIntent separate.
        // Otherwise FLAG_UPDATE_CURRENT would replace one widget's appWidgetId extra with
        // another's.
        v.setOnClickPendingIntent(
            R.id.custom_edit,
            PendingIntent.getActivity(
                c,
                id,
                Intent(c, CustomWidgetActivity::class.java).putExtra("appWidgetId", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        for (r in 0 until rows) {
            val cols = columns(config, r)
            // Takes 12 units of padding off and then divides: a width of 320 over 3 columns gives
            // 102 per cell.
            val cellWidth = (width - 12) / cols
            val line = RemoteViews(c.packageName, R.layout.custom_row)
            line.removeAllViews(R.id.custom_row)
            for (col in 0 until cols) {
                val index = offset(config, r) + col
                val module = module(config, index)
                // Timer cells are added straight into the row by CountdownWidget with their slot
                // number, so they skip the label, text and tap setup below.
                if (module.startsWith("timer")) {
                    CountdownWidget.bindCells(
                        c, id, line, R.id.custom_row, if (config.optInt("theme") == 3) -11979425 else Color.WHITE,
                        true, listOf(module.removePrefix("timer").toInt()), false
                    )
                    continue
                }
                val text = content(c, module)
                // Clock, month, dates and news each have their own layout, and news picks its
                // layout from the text; every other module uses the generic cell.
                val cell = RemoteViews(
                    c.packageName, when (module) {
                        "clock" -> R.layout.custom_clock_cell
                        "month" -> R.layout.custom_calendar_cell
                        "dates" -> R.layout.custom_dates_cell
                        "news" -> WidgetPages.newsLayout(c, text)
                        else -> R.layout.custom_cell
                    }
                )
                // The lavender theme (3) uses dark text, all others white.
                val color = if (config.optInt("theme") == 3) -11979425 else Color.WHITE
                val scale = DisplayScale.widget(c, id)
                // Below 46 the label is hidden, and the content height then loses 6 instead of 26,
                // since the label's room is given back.
                cell.setViewVisibility(R.id.custom_label_shell, if (rowHeight < 46) View.GONE else View.VISIBLE)
                WidgetText.bind(
                    c, cell, R.id.custom_label, L.tr(c, label(module)), FontBook.selected(c),
                    cellWidth, 18, color, 12f, 8f, scale = scale
                )
                when (module) {
                    "clock" -> {
                        // The clock view is given the zone of the saved place instead of the
                        // device zone.
                        cell.setString(R.id.custom_clock, "setTimeZone", CalendarData(c).place().zone)
                        cell.setTextColor(R.id.custom_clock, color)
                    }
                    "month" -> cell.setImageViewBitmap(
                        R.id.custom_calendar,
                        MiniCalendar.bitmap(
                            c,
                            cellWidth - 6,
                            rowHeight - (if (rowHeight < 46) 6 else 26),
                            color
                        )
                    )
                    "events" -> ContinuousTicker.bind(
                        c, cell, R.id.custom_content, R.id.custom_content_font, R.id.custom_flipper, text,
                        cellWidth - 6, rowHeight - (if (rowHeight < 46) 6 else 26), color, 14f * scale, false
                    )
                    "news" -> WidgetPages.bindNews(
                        c, cell, cellWidth - 6, rowHeight - (if (rowHeight < 46) 6 else 26), color, 14f * scale
                    )
                    "dates" -> {
                        // The dates cell fills three separate text views instead of using the
                        // joined text from content().
                        val data = CalendarData(c); listOf("solar", "gregorian", "lunar").forEachIndexed { i, k ->
                        val view = intArrayOf(
                            R.id.custom_date0,
                            R.id.custom_date1,
                            R.id.custom_date2
                        )[i]
                        cell.setTextViewText(
                            view,
                            Presentation.orderedDate(
                                Presentation.date(
                                    data.today(), k, false, L.code(c),
                                    data.lunarAdjust()
                                )
                            )
                        )
                        cell.setTextColor(view, color)
                        cell.setTextViewTextSize(view, TypedValue.COMPLEX_UNIT_SP, 12f * scale)
                    }
                    }
                    else -> WidgetPages.bind(
                        c, cell, R.id.custom_content, R.id.custom_flipper, text,
                        cellWidth - 6, rowHeight - (if (rowHeight < 46) 6 else 26), color,
                        14f * scale, module == "news"
                    )
                }
                // Dhikr, stop and silent cells send a broadcast that carries the widget id, cell
                // index and module; every other cell opens an activity. All of them share request
                // code 0, so the data URI with id and index is what keeps their PendingIntents
                // apart.
                val action = if (module == "dhikr" || module == "stop" || module.startsWith("silent"))
                    PendingIntent.getBroadcast(
                        c,
                        0,
                        Intent(
                            c,
                            CustomActionReceiver::class.java
                        ).setAction("CUSTOM_TAP").setData(
                            Uri.parse("asa://custom/$id/$index")
                        ).putExtra("widget", id).putExtra("cell", index).putExtra("module", module),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                else PendingIntent.getActivity(
                    c,
                    0,
                    intent(
                        c, module
                    ).setData(Uri.parse("asa://custom/open/$id/$index")),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                cell.setOnClickPendingIntent(R.id.custom_cell, action)
                // The clock's text is left out of the description, since its content is live and
                // set by the view.
                cell.setContentDescription(
                    R.id.custom_cell,
                    L.tr(c, label(module)) + if (module == "clock") "" else " • $text"
                )
                line.addView(R.id.custom_row, cell)
            }
            // Each row is added only once all of its cells are in place, so the rows keep their
            // order from top to bottom.
            v.addView(R.id.custom_rows, line)
        }
        return v
    }
}
