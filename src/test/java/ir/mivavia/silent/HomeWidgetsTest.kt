/*
 * Renders the app's home-screen widget providers under Robolectric's shadow AppWidgetManager and
 * checks what they draw and where their taps lead. place creates a widget id with a starting
 * layout and registers its provider; resize then stores the size options, runs the given update,
 * idles the main looper, and measures and lays out the drawn view at that size in pixels, so
 * positions read later are real. Assertions walk the view tree with all, ids, said and heard,
 * where heard skips views that are not visible together with their children; tap clicks, idles and
 * returns the next started activity. Settings and data all go through Store's shared preferences,
 * which setUp seeds with two stored headlines.
 */
package ir.mivavia.silent

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The calendar, custom, reminder, news and countdown widgets as a launcher places, updates and taps them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * A getter, so every read builds a new Store over the app's preferences.
     */
    private val prefs get() = Store(app).prefs
    /**
     * Title and link pairs used both to seed the stored headlines and to check which link a tap
     * opens.
     */
    private val news = listOf("خبر اول امروز" to "https://example.com/a", "خبر دوم" to "https://example.com/b")

    @Before
    fun setUp() {
        // Exact alarms are allowed so the countdown runs started by these tests can schedule them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The form NewsData.update stores the fetched headlines in.
        prefs.edit().putString("news.items", JSONArray(news.map { (title, link) ->
            JSONObject().put("title", title).put("link", link).put("source", "example.com").put("date", "")
        }).toString()).commit()
    }

    /** Places the widget, gives it the launcher's size and lets its provider draw it, laid out at that size. */
    private fun place(provider: Class<out AppWidgetProvider>, width: Int = 320, height: Int = 300): Int {
        // Combined and countdown widgets start from their own layouts; every other provider,
        // reminder and news included, starts from custom_widget.
        val initial = when (provider) { CombinedWidget::class.java -> R.layout.widget_combined; CountdownWidget::class.java -> R.layout.countdown_widget; else -> R.layout.custom_widget }
        val id = shadowOf(manager).createWidget(provider, initial)
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) })
        // The provider is created through its no-argument constructor and updated inside resize,
        // after the size options are stored.
        resize(id, width, height) { provider.getDeclaredConstructor().newInstance().onUpdate(app, manager, intArrayOf(id)) }
        return id
    }

    private fun resize(id: Int, width: Int, height: Int, update: () -> Unit) {
        // Only the minimum width and the maximum height are given, both in dp.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        // Idles before measuring so that any work the update posts to the main looper has run.
        update(); idle()
        // The dp size becomes exact pixel specs: at density 2, 320 by 300 dp is measured at 640 by
        // 600 px.
        val density = app.resources.displayMetrics.density
        view(id).apply {
            measure(View.MeasureSpec.makeMeasureSpec((width * density).toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((height * density).toInt(), View.MeasureSpec.EXACTLY))
            // Laid out from the origin, so each child's left is its offset inside the widget.
            layout(0, 0, measuredWidth, measuredHeight)
        }
    }

    private fun view(id: Int) = shadowOf(manager).getViewFor(id)
    /**
     * idleFor also advances the looper's clock, so idle(2) lets tasks posted up to two seconds
     * ahead run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Pre-order walk: the view itself first, then each child's subtree in order, keeping views of
     * the type that also have the id when one is given.
     */
    private fun <T : View> View.all(type: Class<T>, id: Int? = null): List<T> =
        (if (type.isInstance(this) && (id == null || this.id == id)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type, id) } } ?: emptyList())
    /**
     * Ids in drawing order, so comparing two indexOf values tells which block comes first.
     */
    private fun View.ids() = all(View::class.java).map { it.id }
    private fun View.said(id: Int) = findViewById<View>(id).contentDescription.toString()
    /** What a reader hears of the widget: the descriptions and texts of its visible views. */
    private fun View.heard(): String = if (visibility != View.VISIBLE) "" else listOfNotNull(contentDescription, (this as? TextView)?.text)
        .joinToString(" ") + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString(" ") { g.getChildAt(it).heard() } } ?: "")
    /**
     * Fails if the view had no click listener; returns the activity the tap started, taking it off
     * the shadow's queue, or null when there was none.
     */
    private fun tap(v: View): Intent? { assertTrue(v.performClick()); idle(); return shadowOf(app).nextStartedActivity }
    /**
     * Opens a configuration screen the way a launcher does, with ACTION_APPWIDGET_CONFIGURE and
     * the widget id, then lets two seconds of posted work run.
     */
    private fun <T : Activity> configure(screen: Class<T>, id: Int): T = Robolectric.buildActivity(screen,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get().also { idle(2) }
    private fun Activity.tagged(tag: String) = window.decorView.findViewWithTag<View>(tag)

    @Test
    fun calendarWidgetShowsThePlaceDatesPrayersOccasionAndNews() {
        val id = place(CombinedWidget::class.java)
        // Saves Mashhad as the place; resize with an empty update then only idles and lays out the
        // current view again.
        CalendarData(app).savePlace(PrayerPlace("مشهد", 36.2605, 59.6168), 0)
        resize(id, 320, 300) {}
        // Expected values are computed from the same CalendarData and from the widget's own
        // language code.
        val data = CalendarData(app); val day = data.today(); val lang = L.code(app, id); val v = view(id)
        assertEquals("مشهد", v.said(R.id.calendar_place))
        assertEquals(Presentation.orderedDate(Presentation.date(day, "solar", true, lang, data.lunarAdjust())), v.said(R.id.calendar_today_font))
        // Prayer cells 0, 2 and 4 are heard as their name followed by the time inside a
        // left-to-right isolate pair.
        listOf(0 to "صبح", 2 to "ظهر", 4 to "مغرب").forEach { (cell, name) ->
            assertTrue(v.heard().contains("$name \u2066${Presentation.time(data.prayers(day).minute(cell), lang)}\u2069"))
        }
        // The occasion box's description starts with the weekday and holds every event title of
        // the day.
        val occasion = v.said(R.id.calendar_occasion_box)
        assertTrue(occasion.startsWith(Presentation.weekday(day, lang)))
        data.events(day).titles.forEach { assertTrue(it, occasion.contains(it)) }
        // The default news row scrolls the stored headlines.
        news.forEach { (title, _) -> assertTrue(v.findViewById<View>(R.id.calendar_added_cells).heard().contains(title)) }
    }

    @Test
    fun calendarWidgetFollowsItsSizeAndBlockOrder() {
        val id = place(CombinedWidget::class.java, 400, 300)
        // Both block settings are set to 0 for this widget, the value blocks() gives at 260 dp and
        // up in the last test.
        prefs.edit().putInt("widget.$id.prayerBlock", 0).putInt("widget.$id.silentBlock", 0).commit()
        // Resizing goes through onAppWidgetOptionsChanged, as a launcher resize would.
        resize(id, 400, 300) { CombinedWidget().onAppWidgetOptionsChanged(app, manager, id, Bundle()) }
        // The normal silent block (from 260 dp up) shows each slot's tap dots; the compact one has none.
        assertEquals(View.VISIBLE, view(id).findViewById<View>(R.id.dots0).visibility)
        // In the default order the prayers are drawn before the silent rows.
        assertTrue(view(id).ids().let { it.indexOf(R.id.calendar_prayers) < it.indexOf(R.id.widget_rows) })
        // 180 dp is below the normal block's 260, so the tap dots go.
        resize(id, 300, 180) { CombinedWidget().onAppWidgetOptionsChanged(app, manager, id, Bundle()) }
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.dots0).visibility)
        assertTrue(view(id).heard().contains(Presentation.weekday(CalendarData(app).today(), "fa")))
        // The order AppearanceActivity saves: silent before prayer.
        BlockOrder.move(prefs, "widget.$id.blockOrder", BlockOrder.widget, "silent", "prayer")
        resize(id, 300, 180) { CombinedWidget().onUpdate(app, manager, intArrayOf(id)) }
        // After the move the silent rows come before the prayers, which stay visible.
        assertTrue(view(id).ids().let { it.indexOf(R.id.widget_rows) < it.indexOf(R.id.calendar_prayers) })
        assertEquals(View.VISIBLE, view(id).findViewById<View>(R.id.calendar_prayers).visibility)
    }

    @Test
    fun customReminderNewsAndCountdownWidgetsShowTheirContent() {
        Notes.save(app, JSONObject().put("id", "n1").put("title", "خرید").put("body", "نان و شیر"))
        // A reminder due one hour from now, 3600000 ms ahead.
        Reminders(app).save(Reminder("r1", "جلسهٔ کاری", System.currentTimeMillis() + 3_600_000, "none", "Asia/Tehran"))
        // Three dhikr counts, which the cell shows as ۳.
        DhikrCatalog.change(app, 3L)
        // A template of 2 rows by 3 columns whose six cells take the listed modules row by row.
        prefs.edit().putString("custom.template", JSONObject().put("rows", 2).put("rowCols", JSONArray(listOf(3, 3)))
            .put("cells", JSONArray(listOf("dhikr", "notes", "timer0", "events", "reminder", "prayer"))).toString()).commit()
        // Each expected text only has to appear somewhere in what the widget reads out.
        val custom = view(place(CustomWidget::class.java, 400, 300)).heard()
        // The timer cell shows its default name and ۰۰:۰۵ while idle, and the prayer cell includes
        // the time of prayer slot 2.
        listOf(DhikrCatalog.selected(app).text, "۳", "خرید", "نان و شیر", "تایمر ۱", "۰۰:۰۵", "جلسهٔ کاری",
            Presentation.time(CalendarData(app).prayers(CalendarData(app).today()).minute(2), "fa"),
            *CalendarData(app).events(CalendarData(app).today()).titles.toTypedArray()).forEach { assertTrue(it, custom.contains(it)) }
        assertTrue(view(place(ReminderWidget::class.java, 250, 110)).heard().contains("جلسهٔ کاری"))
        // Only the scrolling strip is read, and both stored headlines must be heard on it.
        val strip = view(place(NewsWidget::class.java, 250, 110)).findViewById<View>(R.id.custom_flipper).heard()
        news.forEach { (title, _) -> assertTrue(strip.contains(title)) }
        val id = place(CountdownWidget::class.java, 250, 200)
        // Slot 1 is saved with 90 and a name; its cell below shows the name with ۰۱:۳۰.
        CountdownEngine(app).saveConfig(id, 1, CountdownSlot(90, "چای"))
        CountdownWidget.updateAll(app)
        val timers = view(id).all(View::class.java, R.id.countdown_cell).map { it.heard() }
        // Four timer cells are drawn, and slot 0 keeps its default ۰۰:۰۵.
        assertEquals(4, timers.size)
        assertTrue(timers[0].contains("۰۰:۰۵") && timers[1].contains("چای") && timers[1].contains("۰۱:۳۰"))
    }

    /** Each of the 48 tap cells over a right-to-left news strip opens the headline drawn under it. */
    @Test
    fun newsTapOpensTheHeadlineUnderIt() {
        place(NewsWidget::class.java, 100, 110) // loads the fonts, so the timed renders below are short
        for (width in listOf(200, 320)) {
            // The timeline position is read before and after the render; their difference bounds
            // how far the strip may have moved while it was drawn.
            val before = NewsTimeline.position(app)
            val id = place(NewsWidget::class.java, width, 110)
            val after = NewsTimeline.position(app)
            val strip = view(id).findViewById<ViewGroup>(R.id.custom_flipper)
            // Child 0 of the strip is the flipper with the drawn pages and child 1 the grid of tap
            // cells.
            val flipper = strip.getChildAt(0) as ViewGroup; val grid = strip.getChildAt(1) as ViewGroup
            val page = flipper.getChildAt(0) as TextView; val text = page.text.toString()
            // The strip moves 24 dp a second, so cells nearer an edge than the render's own time may move are left out.
            val margin = (after - before) * 0.024f + 3
            // Where each right-to-left title run is drawn, across the cell.
            val runs = Regex("\u2067([^\u2069]*)\u2069").findAll(text).map { run ->
                val ends = listOf(run.range.first + 1, run.range.last).map { page.layout.getPrimaryHorizontal(it) + page.totalPaddingLeft + page.left + flipper.left }
                // No-break spaces go back to plain spaces so the run can be matched to a stored
                // title.
                run.groupValues[1].replace('\u00A0', ' ') to ends.min()..ends.max()
            }.toList()
            var checked = 0
            for (cell in 0 until NewsLinks.CELLS) {
                // Where the cell's reported fraction falls (the 48 weighted cells round to whole pixels).
                val x = grid.left + grid.width * (cell + .5f) / NewsLinks.CELLS
                // A cell counts only when its centre, widened by the margin on both sides, lies
                // inside one title's run; the margin is 0.024 per unit of position change plus 3,
                // so a change of 100 gives 5.4.
                val shown = runs.firstOrNull { (_, span) -> x - margin in span && x + margin in span }?.first ?: continue
                val opened = tap(grid.getChildAt(cell))!!
                assertEquals(NewsArticleActivity::class.java.name, opened.component!!.className)
                // The tap carries the key of the stored link map; resolving its fraction at the
                // midpoint of the two timeline readings must give the link of the title drawn
                // under the cell.
                val map = prefs.getString("news.linkmap." + opened.getStringExtra("map"), null)!!
                assertEquals(news.toMap()[shown], NewsLinks.resolve(map, opened.getDoubleExtra("fraction", 0.0), (before + after) / 2))
                checked++
            }
            // At least eight cells per width must have been checked; the message gives the count
            // and the margin.
            assertTrue("$checked $margin", checked >= 8)
        }
    }

    @Test
    fun configureScreensSaveAndTheNextUpdateShowsIt() {
        val calendar = place(CombinedWidget::class.java)
        configure(CombinedEditorActivity::class.java, calendar).apply {
            // Removing the upper part and saving returns RESULT_OK to the launcher.
            tagged("widget-remove-upper").performClick(); tagged("widget-design-save").performClick(); idle(2)
            assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        }
        // Nothing is updated here; the view read next must already show the saved design.
        resize(calendar, 320, 300) {}
        assertEquals(View.GONE, view(calendar).findViewById<View>(R.id.calendar_prayers).visibility)
        assertTrue(view(calendar).heard().contains(view(calendar).said(R.id.calendar_today_font)))
        // Turning the switch off is enough: no save is pressed before the dates disappear.
        configure(CalendarAdvancedActivity::class.java, calendar).window.decorView.all(Switch::class.java)
            .first { it.text == "نمایش سه تاریخ" }.isChecked = false
        resize(calendar, 320, 300) {}
        assertEquals(View.GONE, view(calendar).findViewById<View>(R.id.calendar_dates).visibility)

        // The custom and reminder widgets are each configured from their own screen with the same
        // cell editor.
        for ((provider, screen) in listOf(CustomWidget::class.java to CustomWidgetActivity::class.java, ReminderWidget::class.java to WidgetBuilderActivity::class.java)) {
            val id = place(provider)
            configure(screen, id).apply {
                tagged("custom-cell-0-0").performClick(); idle()
                // The module is picked by its index in CustomWidgets.modules, which the test
                // relies on matching the dialog's order.
                ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(null, CustomWidgets.modules.indexOf("dhikr"), 0) }
                tagged("custom-save").performClick()
                assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
            }
            assertTrue(view(id).heard().contains(DhikrCatalog.selected(app).text))
        }

        val timers = place(CountdownWidget::class.java)
        // Starting slot 0 from the configuration screen shows the live view in the first cell,
        // together with the translated active label.
        configure(CountdownConfigActivity::class.java, timers).tagged("timer-start-0").performClick()
        val first = view(timers).all(View::class.java, R.id.countdown_cell)[0]
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.countdown_live).visibility)
        assertTrue(first.heard().contains(L.tr(app, "فعال")))
    }

    @Test
    fun aPinnedCalendarTakesTheTemplateDesignAndKeepsEachSettingsType() {
        // The template's own preview stores its render day and time as longs under widget.-1.
        configure(CalendarAdvancedActivity::class.java, -1)
        assertTrue(prefs.all["widget.-1.lastFull"] is Long)
        val calendar = ComponentName(app, CombinedWidget::class.java)
        // Pinning is allowed and the calendar provider is installed, so the pin button can place a
        // widget.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { provider = calendar })
        val written = mutableListOf<Any?>()
        // Records the value of every render-day or render-time write so that its type can be
        // checked afterwards.
        val watch = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key!!.endsWith(".lastFull") || key.endsWith(".renderedDay")) written += p.all[key] }
        prefs.registerOnSharedPreferenceChangeListener(watch)
        // The -1 template is edited, saved and then pinned, and the new widget id is taken from
        // the activity's manager.
        val pinned = configure(CombinedEditorActivity::class.java, -1).run {
            tagged("widget-remove-upper").performClick(); tagged("widget-design-save").performClick(); idle(2)
            tagged("widget-pin").performClick()
            // Robolectric places the widget in the activity's own manager; on a device the app's
            // manager is the same service.
            AppWidgetManager.getInstance(this).getAppWidgetIds(calendar).single().also { shadowOf(manager).bindAppWidgetId(it, calendar) }
        }
        idle()
        // The pinned widget starts with the template's design, its upper part removed.
        assertEquals("none", prefs.getString("widget.$pinned.upper", null))
        // Every recorded write kept the Long type; none was stored as an int or another type.
        assertTrue(written.toString(), written.isNotEmpty() && written.all { it is Long })
    }

    @Test
    fun eachCellKindReachesItsReceiverOrScreen() {
        fun opens(screen: Class<*>, intent: Intent?) = assertEquals(screen.name, intent!!.component!!.className)
        val store = Store(app)
        // A 500 dp high widget, tall enough for the default news row and the four added rows.
        val id = place(CombinedWidget::class.java, 320, 500)
        // Rows are read later by index: 0 is the default news row, then timer, silent, prayer and
        // upcoming in this order.
        listOf("timer", "silent", "prayer", "upcoming").forEach { CalendarAdditions.add(app, id, it) }
        resize(id, 320, 500) { CombinedWidget().onUpdate(app, manager, intArrayOf(id)) }
        val v = view(id)
        // Tapping today's date opens nothing and stores false for the widget's solar date style.
        assertNull(tap(v.findViewById(R.id.calendar_today_box)))
        assertFalse(prefs.getBoolean(Presentation.dateKey(id, "solar"), true))
        listOf(R.id.calendar_hero, R.id.calendar_clock_box, R.id.calendar_place_box, R.id.calendar_occasion_box)
            .forEach { opens(CalendarActivity::class.java, tap(v.findViewById(it))) }
        tap(v.findViewById(R.id.widget_settings))!!.let {
            opens(CombinedEditorActivity::class.java, it); assertEquals(id, it.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        // tap0 counts one tap on the first of the widget's four presets, under a key made of the
        // widget id, the slot and the preset id.
        tap(v.findViewById(R.id.tap0)); assertEquals(1, store.tapCount("widget:$id:0:${store.widgetPresets(id, 4)[0].id}"))
        val rows = v.all(ViewGroup::class.java, R.id.calendar_added_cells)
        val keys = CalendarAdditions.read(app, id).map { it.key }
        assertEquals("news", tap(rows[0].getChildAt(0))!!.getStringExtra("tool"))
        // The timer row counts under its own addition key, slot 0.
        tap(rows[1].getChildAt(0)); assertEquals(1, store.tapCount("countdown:${keys[1]}:0"))
        // Child 1 of the silent row counts for the second preset.
        tap(rows[2].getChildAt(1)); assertEquals(1, store.tapCount("widget:$id:1:${store.widgetPresets(id, 4)[1].id}"))
        opens(AzanSettingsActivity::class.java, tap(rows[3].getChildAt(0)))
        opens(UpcomingActivity::class.java, tap(rows[4].getChildAt(0)))

        prefs.edit().putString("custom.template", JSONObject().put("rows", 1).put("rowCols", JSONArray(listOf(4)))
            .put("cells", JSONArray(listOf("dhikr", "notes", "timer0", "reminder"))).toString()).commit()
        val custom = place(CustomWidget::class.java, 400, 200)
        val cells = view(custom).findViewById<ViewGroup>(R.id.custom_row)
        opens(CustomWidgetActivity::class.java, tap(view(custom).findViewById(R.id.custom_edit)))
        // The dhikr cell counts in place and opens no screen.
        assertNull(tap(cells.getChildAt(0))); assertEquals(1L, DhikrCatalog.count(app))
        assertEquals("notes", tap(cells.getChildAt(1))!!.getStringExtra("tool"))
        tap(cells.getChildAt(2)); assertEquals(1, store.tapCount("countdown:$custom:0"))
        // The reminder cell opens the calendar with its reminders extra set.
        tap(cells.getChildAt(3))!!.let { opens(CalendarActivity::class.java, it); assertTrue(it.getBooleanExtra("reminders", false)) }

        val timerId = place(CountdownWidget::class.java); val timers = view(timerId)
        // Both the edit button and the hint lead to the timer configuration screen.
        opens(CountdownConfigActivity::class.java, tap(timers.findViewById(R.id.countdown_edit)))
        opens(CountdownConfigActivity::class.java, tap(timers.findViewById(R.id.countdown_hint)))
        tap(timers.findViewById(R.id.countdown_cell)); assertEquals(1, store.tapCount("countdown:$timerId:0"))
    }

    @Test
    fun staleOrForeignTapsAreDroppedAndADateStyleShowsOnTheNextUpdate() {
        val custom = place(CustomWidget::class.java)
        // The receiver is called directly, the way a tap from an older layout would reach it.
        fun customTap(cell: Int, module: String) = CustomActionReceiver().onReceive(app,
            Intent("CUSTOM_TAP").putExtra("widget", custom).putExtra("cell", cell).putExtra("module", module))
        // The only cell holds the dates now, so a dhikr tap from an older layout and a tap past the cells count nothing.
        customTap(0, "dhikr"); customTap(1, "dates")
        assertEquals(0L, DhikrCatalog.count(app))
        fun dateStyle(id: Int, kind: String) = DateStyleReceiver().onReceive(app, Intent("DATE_STYLE").putExtra("widget", id).putExtra("kind", kind))
        // A date-style tap for the custom widget stores nothing.
        dateStyle(custom, "solar")
        assertFalse(prefs.contains(Presentation.dateKey(custom, "solar")))
        val calendar = place(CombinedWidget::class.java)
        // A weekday tap stores nothing for the calendar either.
        dateStyle(calendar, "weekday")
        assertFalse(prefs.contains(Presentation.dateKey(calendar, "weekday")))
        // The first lunar tap turns the style off, so the lunar line below is drawn with false as
        // the date's third argument.
        dateStyle(calendar, "lunar")
        resize(calendar, 320, 300) { Widgets.updateAll(app) }
        val data = CalendarData(app)
        assertEquals(Presentation.orderedDate(Presentation.date(data.today(), "lunar", false, "fa", data.lunarAdjust())), view(calendar).said(R.id.calendar_lunar_font))
        dateStyle(calendar, "lunar")
        // A second tap turns it back on and stores true.
        assertTrue(prefs.getBoolean(Presentation.dateKey(calendar, "lunar"), false))
    }

    /**
     * Passes only on IllegalArgumentException; the fail inside the try throws an AssertionError,
     * which is not caught, and other exceptions pass through as well.
     */
    private fun refused(block: () -> Unit) = try { block(); fail("accepted") } catch (_: IllegalArgumentException) {}

    @Test
    fun calendarDesignRefusesBadLayoutsAndDroppingARunningTimer() {
        val id = place(CombinedWidget::class.java)
        // An empty design, 11 pieces, and two pieces that share the dates mode are each refused,
        // and nothing is stored.
        refused { CalendarDesign.save(app, id, emptyList()) }
        refused { CalendarDesign.save(app, id, List(11) { CalendarPiece("n:$it", "news") }) }
        refused { CalendarDesign.save(app, id, listOf(CalendarPiece("dates", "dates"), CalendarPiece("n:1", "dates"))) }
        // Nothing was saved, so the widget still has no design of its own.
        assertFalse(CalendarDesign.active(app, id))
        val saved = CalendarDesign.save(app, id, CalendarDesign.preset(2))
        assertEquals(saved, CalendarDesign.read(app, id))
        val timer = saved.first { it.mode == "timer" }
        // The timer piece's key, a: followed by a number, gives the countdown widget id whose slot
        // 0 is started.
        CountdownEngine(app).start(timer.key.removePrefix("a:").toInt(), 0)
        // Dropping the running timer is refused, and the stored design is left as it was.
        refused { CalendarDesign.save(app, id, saved - timer) }
        assertEquals(saved, CalendarDesign.read(app, id))
        // The widget draws the saved rows: the prayers as an added row, the timer row counting down.
        resize(id, 320, 300) { Widgets.updateAll(app) }
        val rows = view(id).all(ViewGroup::class.java, R.id.calendar_added_cells)
        // Two added rows with 6 and 4 cells; the second shows the running timer's live view.
        assertEquals(listOf(6, 4), rows.map { it.childCount })
        assertEquals(View.VISIBLE, rows[1].getChildAt(0).findViewById<View>(R.id.countdown_live).visibility)
    }

    @Test
    fun blocksFollowTheHeightAndHideWhenEmpty() {
        val id = place(CombinedWidget::class.java, 320, 259)
        prefs.edit().putInt("widget.$id.prayerBlock", 0).putInt("widget.$id.silentBlock", 0).commit()
        // At 259 dp both blocks read 1; one more dp, 260, makes both 0.
        assertEquals(1 to 1, CombinedContent.blocks(app, id))
        resize(id, 320, 260) {}
        assertEquals(0 to 0, CombinedContent.blocks(app, id))
        BlockOrder.move(prefs, "widget.$id.blockOrder", BlockOrder.widget, "silent", "prayer")
        // With the moved order, the variant name ends in o4.
        assertEquals("combined_0_0_o4", CombinedContent.variant(app, id))
        (0..5).forEach { prefs.edit().putBoolean("widget.$id.prayerVisible.$it", false).commit() }
        // With every prayer time hidden and the controls set to none, both blocks read 2 and the
        // silent block is off.
        prefs.edit().putString("widget.$id.controls", "none").commit()
        assertEquals(2 to 2, CombinedContent.blocks(app, id))
        assertFalse(CombinedContent.silentEnabled(app, id))
        // Adding a silent row turns the silent block back on.
        CalendarAdditions.add(app, id, "silent")
        assertTrue(CombinedContent.silentEnabled(app, id))
    }
}
