/*
 * Hosts several tool screens in one activity, picking one from the "tool" extra and rebuilding the
 * whole screen in render on every resume and after most edits. Most buttons and listeners are
 * separate action classes that hold this activity and call back into its public members: p,
 * prayerDay, conversionExpanded, render, input, online and the companion fill functions. Each list
 * with search or tabs (news, sources, notes) is drawn by a companion function that clears a rows
 * column and refills it, so a query or tab change redraws only that column. Travel points come
 * back through onActivityResult and are stored in prefs as floats.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The tools, one per "tool" extra: news, news-sources, notes, prayers, travel, weather, convert, dhikr. */
class ToolsActivity : LocalActivity() {
    /**
     * Supplied lazily by ToolsPrefsSupplier. The action classes read and write through this same
     * instance.
     */
    val p: SharedPreferences by lazy(ToolsPrefsSupplier(this))
    /**
     * The day shown by the prayers tool. The day actions and the picker move it, and it lasts as
     * long as the activity.
     */
    lateinit var prayerDay: LocalDate
    /**
     * Whether the converter's ten-day list is open. It lives here so a redraw of the converter
     * keeps the list open.
     */
    var conversionExpanded = false
    /**
     * True only between onResume and onPause.
     */
    var resumed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Set before the first render, which runs only from onResume, so the lateinit is always
        // initialised when read.
        prayerDay = CalendarData(this).today()
    }

    // Every return here redraws, so results from other screens and from background work show.
    override fun onResume() {
        super.onResume()
        resumed = true
        render()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    fun render() {
        // A missing or unknown tool falls back to news. The else branch below is reached only by
        // dhikr, the one listed tool without its own case.
        val tool = intent.getStringExtra("tool").takeIf { it in tools } ?: "news"
        val body = Ui.column(this, 16)
        Ui.add(body, DesignV5.header(this, if (tool == "news-sources") "منابع خبر" else HomeTiles.label(tool)), top = 0)
        when (tool) {
            "news" -> news(body)
            "news-sources" -> newsSources(body)
            "notes" -> notes(body)
            "prayers" -> prayers(body)
            "travel" -> travel(body)
            "weather" -> weather(body)
            "convert" -> convert(body)
            else -> DhikrCatalog.show(this, body)
        }
        Ui.shell(this, ScrollView(this).apply { addView(body) })
    }

    /**
     * The hint is translated. Callers that need several lines turn off isSingleLine afterwards.
     */
    fun input(label: String, value: String = ""): EditText = EditText(this).apply {
        hint = L.tr(this@ToolsActivity, label)
        isSingleLine = true
        setText(value)
        Ui.input(this)
    }

    fun external(url: String) {
        // A missing handler for the URL shows a toast instead of ending the activity with an
        // exception.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { L.toast(this, "این صفحه در گوشی در دسترس نیست") }
    }

    /**
     * code is the request code that onActivityResult maps to a travel point.
     */
    fun travelPoint(code: Int) {
        GlassDialog(this).setTitle("انتخاب نقطه")
            .setItems(arrayOf(L.tr(this, "جست‌وجوی شهر"), L.tr(this, "موقعیت GPS"))) { _, w ->
                val pick = if (w == 0) Intent(this, PlaceSearchActivity::class.java)
                else Intent(this, LocationActivity::class.java).putExtra("requestNow", true)
                // returnOnly is added to both pickers, whichever of city search or GPS was chosen.
                startActivityForResult(pick.putExtra("returnOnly", true), code)
            }.setNegativeButton("انصراف", null).show()
    }

    /** The first use of each online feature asks consent; later uses fetch off the main thread. */
    fun online(feature: String, work: () -> String) {
        // Until online.<feature> is true, a consent dialog is shown and the work is handed to
        // OnlineConfirmListener. The message depends on whether the feature is news.
        if (!p.getBoolean("online.$feature", false)) {
            GlassDialog(this).setTitle("اتصال به اینترنت")
                .setMessage(if (feature == "news") "برای دریافت خبر، برنامه به منابع خبری انتخاب‌شده وصل می‌شود و خبرها را در پس‌زمینه هم به‌روز می‌کند."
                else "برای دریافت پیش‌بینی، مختصات شهر شما به سرویس هواشناسی MET Norway فرستاده می‌شود.")
                .setPositiveButton("موافقم", OnlineConfirmListener(this, feature, work))
                .setNegativeButton("انصراف", null).show()
        } else {
            L.toast(this, "در حال دریافت…")
            // With consent given, the work runs on a new thread through OnlineWorkRunnable.
            Thread(OnlineWorkRunnable(work, this)).start()
        }
    }

    fun editNote(note: JSONObject?) {
        // Entries made on the calendar keep their own fields, so they are edited where they were made.
        if (note?.has("category") == true) return DayEntries.open(this, note.getString("category"),
            LocalDate.ofEpochDay(note.optLong("eventDay", CalendarData(this).today().toEpochDay())), note.getString("id"))
        // A null note opens an empty form for a new note.
        val box = Ui.column(this, 16)
        val title = input("عنوان", note?.optString("title").orEmpty())
        val text = input("متن؛ در فهرست، هر خط یک مورد", note?.optString("body").orEmpty()).apply { isSingleLine = false; minLines = 3 }
        val kind = Ui.selector(this, listOf("یادداشت", "فهرست خرید و کارها", "یادآور روزانه"))
        // A missing or unknown kind gives indexOf -1, which is raised to 0, the plain note.
        kind.setSelection(kinds.indexOf(note?.optString("kind")).coerceAtLeast(0))
        // A note without a time defaults to 09:00.
        val wheels = CompactTime(this, note?.optInt("hour", 9) ?: 9, note?.optInt("minute", 0) ?: 0)
        listOf(title, text, kind, Ui.text(this, "ساعت یادآور روزانه", 13f, Ui.muted), wheels.view).forEach { Ui.add(box, it) }
        // The save button gets no handler here. NoteDialogShowListener receives the dialog and
        // every field once the dialog is shown.
        val dialog = GlassDialog(this).setTitle(if (note == null) "یادداشت تازه" else "ویرایش یادداشت")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        dialog.setOnShowListener(NoteDialogShowListener(dialog, title, this, note, kinds, kind, text, wheels))
        dialog.show()
    }

    @Deprecated("Activity result retained for dependency-free Android build")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // Only OK results that carry data for request codes 81 to 84 are taken.
        if (result != RESULT_OK || data == null || code !in 81..84) return
        // Maps the code by its offset from 81: 81 and 82 both set home, 83 sets destination and 84
        // sets edge. For example, 83 − 81 = 2 gives destination.
        val key = listOf("home", "home", "destination", "edge")[code - 81]
        // commit writes synchronously, so point() below and the redraw in onResume read the new
        // coordinates. A missing extra stores 0.0.
        p.edit().putFloat("travel.$key.lat", data.getDoubleExtra("lat", 0.0).toFloat())
            .putFloat("travel.$key.lon", data.getDoubleExtra("lon", 0.0).toFloat())
            .putString("travel.$key.name", data.getStringExtra("name").orEmpty()).commit()
        // Each point keeps its straight-line distance from home, so a new home updates both.
        val home = point("home") ?: return
        // distanceBetween writes metres into the one-element array, which is divided by 1000 to
        // give km. A point that is not set is skipped. Without a home, nothing is recomputed.
        listOf("destination", "edge").forEach { k ->
            point(k)?.let { p.edit().putFloat("travel.$k.distance", FloatArray(1).also { d -> Location.distanceBetween(home[0], home[1], it[0], it[1], d) }[0] / 1000f).commit() }
        }
    }

    /**
     * A point exists only when its lat key is present. The coordinates come back as doubles with
     * the precision of the stored floats.
     */
    private fun point(key: String) = if (p.contains("travel.$key.lat")) doubleArrayOf(p.getFloat("travel.$key.lat", 0f).toDouble(), p.getFloat("travel.$key.lon", 0f).toDouble()) else null

    private fun buttons(parent: LinearLayout, vararg items: Pair<String, () -> Unit>) {
        val row = DesignV5.row(this)
        // The buttons share the row width equally. The first uses the accent colour; the rest use
        // sky and get a 6 dp start gap.
        items.forEachIndexed { i, (label, action) ->
            row.addView(Ui.button(this, label, if (i == 0) Ui.accent else Ui.sky, action), LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = Ui.dp(this@ToolsActivity, 6) })
        }
        Ui.add(parent, row)
    }

    private fun stamp(label: String, millis: Long): String {
        // Zero or a negative time gives an empty string, which callers skip or show as blank.
        if (millis <= 0) return ""
        val t = Instant.ofEpochMilli(millis).atZone(CalendarData(this).zone())
        // Formats the result as "label: solar date • time" in the app language, read in the
        // calendar zone.
        return L.tr(this, label) + ": " + Presentation.orderedDate(Presentation.date(t.toLocalDate(), "solar", true, L.code(this))) + " • " + Presentation.time(t.hour * 60 + t.minute, L.code(this))
    }

    private fun news(body: LinearLayout) {
        val headlines = NewsData.read(this)
        if (headlines.isEmpty()) Ui.add(body, Ui.notice(this, "هنوز خبری دریافت نشده است؛ منابع را انتخاب کنید و به‌روزرسانی را بزنید."))
        else {
            // The ticker gets titles and links as parallel lists in the same order.
            val ticker = NewsTickerView(this, headlines.map { it.title }, headlines.map { it.link })
            Ui.add(body, DesignV5.row(this).apply {
                addView(DesignV5.iconButton(this@ToolsActivity, "chevron_right", "صفحهٔ قبل", TickerPreviousAction(ticker)))
                addView(ticker, LinearLayout.LayoutParams(0, Ui.dp(this@ToolsActivity, 48), 1f).apply { marginStart = Ui.dp(this@ToolsActivity, 6); marginEnd = Ui.dp(this@ToolsActivity, 6) })
                addView(DesignV5.iconButton(this@ToolsActivity, "chevron_left", "صفحهٔ بعد", TickerNextAction(ticker)))
            })
        }
        buttons(body, "به‌روزرسانی" to NewsOnlineAction(this), "منابع خبر" to OpenNewsSourcesAction(this), "تنظیمات" to NewsSettingsAction(this))
        buttons(body, "نشانی‌های RSS" to { feeds() }, "ویجت خبر" to OpenNewsWidgetSettingsAction(this))
        // The last-update line appears only once news.updated holds a positive time.
        stamp("آخرین به‌روزرسانی", p.getLong("news.updated", 0)).takeIf { it.isNotEmpty() }?.let { Ui.add(body, Ui.text(this, it, 12f, Ui.muted)) }
        // A stored fetch error is shown in rose until news.error is cleared.
        p.getString("news.error", null)?.let { Ui.add(body, Ui.notice(this, it, Ui.rose)) }
        // Without headlines there is no search box or list.
        if (headlines.isEmpty()) return
        val rows = Ui.column(this)
        // NewsPopulateAction refills rows on each query change.
        Ui.add(body, DesignV5.search(this, "جست‌وجوی خبر", NewsPopulateAction(rows, headlines, this)))
        Ui.add(body, rows)
        // The first fill uses an empty query, which shows every headline.
        newsPopulate(rows, headlines, this, "")
    }

    private fun feeds() {
        // The box shows the current feeds one per line.
        val input = input("هر خط یک نشانی RSS با https://", NewsData.feeds(this).joinToString("\n")).apply { isSingleLine = false; minLines = 4 }
        val dialog = GlassDialog(this).setTitle("نشانی‌های RSS").setView(input)
            .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        // Saving is handled by FeedsDialogShowListener once the dialog is shown.
        dialog.setOnShowListener(FeedsDialogShowListener(dialog, input, this))
        dialog.show()
    }

    private fun newsSources(body: LinearLayout) {
        // Sources added earlier but switched off are kept in news.available.
        val saved = p.getString("news.available", "").orEmpty().lines().map(String::trim).filter(String::isNotBlank)
        // Merges the saved sources, the built-in catalogue and the current feeds, keeping the
        // first occurrence of each URL. The list is mutable and shared with the add and save
        // actions.
        val available = (saved + NewsData.catalog.values + NewsData.feeds(this)).distinct().toMutableList()
        // The same list object is changed by the toggles and read by the save action.
        val selected = NewsData.feeds(this).toMutableList()
        val sourceStatus = NewsData.status(this)
        // Shows how many sources are selected out of ten.
        val status = Ui.text(this, "${L.num(this, selected.size)} از ۱۰ منبع انتخاب شده", 13f, Ui.muted)
        val rows = Ui.column(this)
        Ui.add(body, status)
        Ui.add(body, DesignV5.search(this, "جست‌وجوی منبع", NewsSourcesPopulateAction(rows, available, this, selected, sourceStatus, status)))
        Ui.add(body, rows)
        // The first fill uses an empty query, which lists every source.
        newsSourcesPopulate(rows, available, this, selected, sourceStatus, status, "")
        buttons(body, "ذخیره" to NewsSourceSaveAction(selected, this, available), "＋ منبع RSS" to NewsSourceAddAction(this, available, selected, status, rows, sourceStatus))
    }

    private fun notes(body: LinearLayout) {
        // filter and query are mutable boxes shared by the search, tab and item actions, so each
        // sees the others' current value. filter 0 means all, and 1..3 select kinds.
        val filter = Ref.IntRef()
        val query = Ref.ObjectRef<String>().apply { element = "" }
        val tabs = FrameLayout(this)
        val rows = Ui.column(this)
        Ui.add(body, DesignV5.search(this, "جست‌وجوی یادداشت", NotesSearchAction(query, rows, this, filter)))
        notesRenderTabs(tabs, this, filter, rows, query)
        Ui.add(body, tabs)
        buttons(body, "＋ یادداشت" to NotesCreateAction(this), "＋ یادداشت تاریخ‌دار" to NotesAddNoteAction(this))
        Ui.add(body, rows)
        // The first fill shows every note, since the filter starts at 0 and the query is empty.
        notesPopulate(rows, this, filter, query)
    }

    private fun prayers(body: LinearLayout) {
        Ui.add(body, DesignV5.row(this).apply {
            addView(DesignV5.iconButton(this@ToolsActivity, "chevron_right", "روز قبل", PreviousPrayerDayAction(this@ToolsActivity)))
            addView(Ui.button(this@ToolsActivity, Presentation.orderedDate(Presentation.date(prayerDay, "solar", true, L.code(this@ToolsActivity))), Ui.sky, PrayerDayPickerAction(this@ToolsActivity)),
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(this@ToolsActivity, 6); marginEnd = Ui.dp(this@ToolsActivity, 6) })
            addView(DesignV5.iconButton(this@ToolsActivity, "chevron_left", "روز بعد", NextPrayerDayAction(this@ToolsActivity)))
        })
        // Status 2 is "qada": the widget cell and the count below count it.
        val statuses = listOf("ثبت نشده", "ادا", "قضا", "قضا خوانده شد")
        // Each prayer's status is kept under prayer.log.<day>.<0..4>, where <day> is the
        // LocalDate's ISO text.
        listOf("صبح", "ظهر", "عصر", "مغرب", "عشا").forEachIndexed { i, name ->
            val key = "prayer.log.$prayerDay.$i"
            // coerceIn keeps a stored value outside 0..3 from indexing past statuses.
            val selected = p.getInt(key, 0).coerceIn(0, 3)
            // Maps each status to a colour slot. For example, status 2 (qada) uses slot 3.
            Ui.add(body, DesignV5.menu(this, "نماز $name", statuses[selected], "prayer", listOf(2, 1, 3, 0)[selected], PrayerStatusDialogAction(this, "نماز $name", statuses, selected, key)))
        }
        // The summary text comes from CustomWidgets' prayers content.
        Ui.add(body, Ui.text(this, CustomWidgets.content(this, "prayers"), 15f, Ui.ink, true))
        buttons(body, "یادآور بررسی روزانه" to PrayerReviewTimeAction(this), "حذف یادآور" to DeletePrayerReviewAction(this))
        // Opens the travel tool as a new ToolsActivity on top of this one.
        Ui.add(body, Ui.menu(this, "وطن و سفر", CustomWidgets.content(this, "travel"), "travel") {
            startActivity(Intent(this, ToolsActivity::class.java).putExtra("tool", "travel"))
        })
    }

    private fun travel(body: LinearLayout) {
        // The button shows the saved reference name, or "not chosen" when none is saved.
        Ui.add(body, Ui.button(this, L.tr(this, "مرجع تقلید") + ": " + (p.getString("travel.reference", null) ?: L.tr(this, "انتخاب نشده")), Ui.sky, TravelReferenceDialogAction(this)))
        // The summary and source links appear only when the saved key matches one of
        // TravelRules.references.
        TravelRules.references.firstOrNull { it.key == p.getString("travel.reference.key", null) }?.let { ref ->
            Ui.add(body, Ui.notice(this, ref.summary))
            ref.sources.forEach { (label, url) -> Ui.add(body, Ui.button(this, label, Ui.lavender, TravelSourceOpenAction(this, url))) }
        }
        Ui.add(body, Ui.text(this, L.tr(this, "وطن") + ": " + CustomWidgets.content(this, "travel"), 15f, Ui.ink, true))
        buttons(body, "انتخاب شهر" to TravelCityPickAction(this), "GPS" to TravelGpsAction(this))
        listOf(Triple("destination", "مقصد سفر", TravelDestinationPickAction(this)), Triple("edge", "نقطهٔ حد ترخص", TravelEdgePickAction(this))).forEach { (key, label, pick) ->
            val line = if (point(key) == null) L.tr(this, "انتخاب نشده") else p.getString("travel.$key.name", "").orEmpty() +
                (if (p.contains("travel.$key.distance")) " • " + L.tr(this, "فاصلهٔ مستقیم از وطن") + " " + L.num(this, p.getFloat("travel.$key.distance", 0f).toInt()) + " " + L.tr(this, "کیلومتر") else "")
            // A set point shows its name and, once computed, its rounded-down distance from home
            // in km.
            Ui.add(body, Ui.text(this, L.tr(this, label) + ": " + line, 14f))
            buttons(body, "انتخاب" to pick, "پاک کردن" to TravelPointClearAction(this, key))
        }
        // Each flag is a switch whose listener writes its own travel.* key.
        listOf("travel.eligible" to "شرایط سفر شرعی طبق منبع برقرار است", "travel.boundary" to "از حد ترخص گذشته‌ام").forEach { (k, label) ->
            Ui.add(body, Ui.toggle(this, label, p.getBoolean(k, false)).apply { setOnCheckedChangeListener(TravelFlagSwitchListener(this@ToolsActivity, k)) })
        }
        // The notice says prayers are shortened only when both flags are true.
        Ui.add(body, Ui.notice(this, if (p.getBoolean("travel.eligible", false) && p.getBoolean("travel.boundary", false))
            "با این دو گزینه، نماز طبق منبع مرجع شکسته است." else "تا هر دو گزینه تأیید نشده، حکم سفر را در منبع مرجع بخوانید.", Ui.mint))
    }

    private fun weather(body: LinearLayout) {
        // A null forecast shows a fetch button instead of the forecast.
        val w = WeatherData.read(this)
        Ui.add(body, Ui.text(this, CalendarData(this).place().name, 16f, Ui.ink, true))
        if (w == null) {
            Ui.add(body, Ui.notice(this, "پیش‌بینی این شهر هنوز دریافت نشده است."))
            buttons(body, "دریافت آب‌وهوا" to WeatherFetchAction(this))
        } else {
            Ui.add(body, WeatherScene(this, WeatherData.symbol(WeatherData.current(w))), 140)
            Ui.add(body, Ui.text(this, WeatherData.summary(this), 26f, Ui.ink, true))
            val series = WeatherData.series(w)
            // Rows whose ISO time is not after now are dropped. At most 12 are shown, each at its
            // hour in the calendar zone.
            val zone = CalendarData(this).zone()
            (0 until series.length()).map(series::getJSONObject).filter { Instant.parse(it.getString("time")).toEpochMilli() > System.currentTimeMillis() }.take(12).forEach { row ->
                val t = Instant.parse(row.getString("time")).atZone(zone)
                Ui.add(body, Ui.text(this, Presentation.time(t.hour * 60 + t.minute, L.code(this)) + " • " + L.num(this, WeatherData.details(row).getDouble("air_temperature").toInt()) + "° • " + L.tr(this, WeatherData.label(WeatherData.symbol(row))), 14f), gap = 2)
            }
            // Shows when the forecast was last fetched, or a blank line if weather.updated is not
            // set.
            Ui.add(body, Ui.text(this, stamp("آخرین به‌روزرسانی", p.getLong("weather.updated", 0)), 12f, Ui.muted))
            buttons(body, "به‌روزرسانی" to WeatherRefreshAction(this))
        }
        buttons(body, "تغییر شهر" to WeatherCityAction(this), "ویجت آب‌وهوا" to WeatherToolOpener(this))
        // The credit line opens the data licence through WeatherLicenseClickListener.
        Ui.add(body, Ui.text(this, "داده‌های هواشناسی: MET Norway", 12f, Ui.accent).apply { setOnClickListener(WeatherLicenseClickListener(this@ToolsActivity)) })
    }

    private fun convert(body: LinearLayout) {
        val data = CalendarData(this)
        val wheels = DateWheels(this, data.today(), true)
        val results = Ui.column(this)
        Ui.add(body, wheels.view)
        Ui.add(body, Ui.button(this, "تبدیل", Ui.accent, ConverterShowAction(wheels, this, results, data)))
        Ui.add(body, results)
        // The first conversion is shown at once for the date on the wheels, which start at today.
        converterShow(wheels, this, results, data)
    }

    companion object {
        /**
         * The list of accepted "tool" extras. render falls back to news for anything else.
         */
        val tools = listOf("news", "news-sources", "notes", "prayers", "travel", "weather", "convert", "dhikr")
        /**
         * The order matters: the notes tab filter n selects kinds[n − 1], and the editor's
         * selector index is the kind's index.
         */
        val kinds = listOf("note", "check", "daily")

        /**
         * Text view tagged user-content, with the text set after creation instead of passed to
         * Ui.text.
         */
        private fun user(c: ToolsActivity, value: String, size: Float, color: Int, bold: Boolean = false): TextView =
            Ui.text(c, "", size, color, bold).apply { text = value; tag = "user-content" }

        fun newsPopulate(rows: LinearLayout, headlines: List<Headline>, activity: ToolsActivity, query: String) {
            rows.removeAllViews()
            // Matches titles containing the trimmed query, ignoring case. A blank query keeps all.
            val shown = headlines.filter { it.title.contains(query.trim(), true) }
            shown.forEach { item ->
                Ui.add(rows, Ui.column(activity, 12).apply {
                    background = Ui.surface(activity, Ui.sky, 14)
                    addView(user(activity, item.title, 15f, Ui.ink, true))
                    addView(user(activity, listOf(item.source, item.date).filter(String::isNotBlank).joinToString(" • "), 12f, Ui.muted))
                    // Tapping a card hands the headline to OpenLinkClickListener.
                    setOnClickListener(OpenLinkClickListener(activity, item))
                })
            }
            if (shown.isEmpty()) Ui.add(rows, DesignV5.empty(activity, "خبری پیدا نشد", "عبارت دیگری را جست‌وجو کنید."))
        }

        fun newsSourcesPopulate(rows: LinearLayout, available: List<String>, activity: ToolsActivity, selected: List<String>, sourceStatus: JSONObject, status: TextView, query: String) {
            rows.removeAllViews()
            // Matches the query against the source name and the URL together.
            val shown = available.filter { (NewsData.sourceName(it) + " " + it).contains(query.trim(), true) }
            shown.forEach { url ->
                val toggle = Switch(activity).apply { isChecked = url in selected }
                // selected is cast back to the mutable list created in newsSources, and the toggle
                // listener changes that list in place.
                toggle.setOnCheckedChangeListener(NewsSourceToggleListener(selected as MutableList<String>, url, toggle, activity, status))
                Ui.add(rows, DesignV5.row(activity).apply {
                    background = Ui.surface(activity, Ui.sky, 14)
                    Ui.dp(activity, 12).let { setPadding(it, it, it, it) }
                    addView(Ui.column(activity).apply {
                        addView(Ui.text(activity, NewsData.sourceName(url), 15f, Ui.ink, true))
                        addView(user(activity, url, 12f, Ui.muted))
                        // A source's fetch status line appears only when it is non-blank.
                        sourceStatus.optString(url).takeIf(String::isNotBlank)?.let { addView(Ui.text(activity, it, 12f, Ui.accent)) }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(toggle)
                })
            }
            if (shown.isEmpty()) Ui.add(rows, DesignV5.empty(activity, "منبعی پیدا نشد", "نشانی RSS تازه را با دکمهٔ افزودن وارد کنید."))
        }

        fun notesPopulate(rows: LinearLayout, activity: ToolsActivity, filter: Ref.IntRef, query: Ref.ObjectRef<String>) {
            rows.removeAllViews()
            // A missing kind counts as note. For example, filter 2 keeps only notes whose kind is
            // check. asReversed shows the last stored note first.
            val shown = Notes.read(activity).filter {
                (filter.element == 0 || it.optString("kind", "note") == kinds[filter.element - 1]) &&
                    (it.optString("title") + "\n" + it.optString("body")).contains(query.element.trim(), true)
            }.asReversed()
            shown.forEach { note ->
                val card = Ui.card(activity, Ui.sky).apply { setOnClickListener(NotesEditClickListener(activity, note)) }
                card.addView(DesignV5.row(activity).apply {
                    addView(user(activity, note.optString("title"), 16f, Ui.ink, true), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(DesignV5.iconButton(activity, "edit", "ویرایش", NotesEditAction(activity, note)))
                    addView(DesignV5.iconButton(activity, "settings", "گزینه‌ها", NotesItemMenuAction(activity, note, rows, filter, query)))
                })
                val body = note.optString("body")
                if (note.optString("kind") == "check") {
                    // Ticks are indexes of body lines, so blank lines keep their place.
                    val checked = note.optString("checked").split(',').mapNotNull(String::toIntOrNull).toMutableSet()
                    // forEachIndexed counts blank lines too, so the stored indexes match body
                    // lines even though blank lines get no checkbox.
                    body.lines().forEachIndexed { i, line ->
                        if (line.isNotBlank()) card.addView(CheckBox(activity).apply {
                            text = line; tag = "user-content"; setTextColor(Ui.ink); isChecked = i in checked
                            // The listener adds or removes i in the shared checked set.
                            setOnCheckedChangeListener(NotesCheckboxListener(checked, i, note, activity))
                        })
                    }
                } else if (body.isNotBlank()) card.addView(user(activity, body, 14f, Ui.ink).apply { maxLines = 6 })
                // The meta line is the date plus, for daily notes, "every day" and the time made
                // from hour and minute.
                val meta = listOf(note.optString("date"), if (note.optString("kind") == "daily") L.tr(activity, "هر روز") + " " + Presentation.time(note.optInt("hour") * 60 + note.optInt("minute"), L.code(activity)) else "")
                card.addView(user(activity, meta.filter(String::isNotBlank).joinToString(" • "), 12f, Ui.muted))
                Ui.add(rows, card)
            }
            if (shown.isEmpty()) Ui.add(rows, DesignV5.empty(activity, "یادداشتی پیدا نشد", "با دکمهٔ یادداشت تازه شروع کنید.", "notes"))
        }

        fun notesRenderTabs(tabs: FrameLayout, activity: ToolsActivity, filter: Ref.IntRef, rows: LinearLayout, query: Ref.ObjectRef<String>) {
            tabs.removeAllViews()
            // The select action receives tabs, so it can redraw this strip along with the rows.
            tabs.addView(DesignV5.tabs(activity, listOf("همه", "یادداشت", "فهرست", "روزانه"), filter.element, NotesTabSelectAction(filter, tabs, activity, rows, query)))
        }

        fun converterShow(wheels: DateWheels, activity: ToolsActivity, results: LinearLayout, data: CalendarData) {
            results.removeAllViews()
            // Reads the date currently set on the wheels.
            val day = wheels.date()
            listOf("solar" to "شمسی", "gregorian" to "میلادی", "lunar" to "قمری").forEach { (kind, label) ->
                Ui.add(results, DesignV5.row(activity).apply {
                    // The lunar form applies the calendar's lunar adjustment.
                    addView(Ui.text(activity, L.tr(activity, label) + ": " + Presentation.orderedDate(Presentation.date(day, kind, true, L.code(activity), data.lunarAdjust())), 15f, Ui.ink, true), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(DesignV5.iconButton(activity, "copy", "کپی", CopyDateAction(activity, label, day, kind, data)))
                })
            }
            ConverterAgenda.lines(activity, day).forEach { Ui.add(results, user(activity, it, 13f, Ui.muted), gap = 2) }
            // The ten-day list stays hidden unless conversionExpanded is set.
            val next = Ui.column(activity).apply { visibility = if (activity.conversionExpanded) View.VISIBLE else View.GONE }
            // loaded ensures the ten days are built at most once for this drawing of the results.
            val loaded = Ref.BooleanRef()
            val toggle = Ui.button(activity, if (activity.conversionExpanded) "بستن ۱۰ روز بعد ▴" else "دیدن ۱۰ روز بعد ▾", Ui.sky) {}
            toggle.setOnClickListener(ToggleConversionListener(activity, next, toggle, loaded, day))
            // When the list was left open, it is filled at once so the redraw shows it expanded.
            if (activity.conversionExpanded) converterShowPopulate(loaded, next, day, activity)
            Ui.add(results, toggle)
            Ui.add(results, next)
        }

        fun converterShowPopulate(loaded: Ref.BooleanRef, next: LinearLayout, day: LocalDate, activity: ToolsActivity) {
            // A second call after the list is built does nothing, so toggling does not duplicate
            // rows.
            if (loaded.element) return
            loaded.element = true
            val data = CalendarData(activity)
            // The language code is read once and used for all ten days.
            val lang = L.code(activity)
            (1L..10L).map(day::plusDays).forEach { d ->
                val forms = listOf("solar", "gregorian", "lunar").joinToString(" • ") { Presentation.orderedDate(Presentation.date(d, it, true, lang, data.lunarAdjust())) }
                // Each day shows its weekday, then its solar, Gregorian and lunar forms, followed
                // by its agenda lines.
                Ui.add(next, Ui.text(activity, Presentation.weekday(d, lang) + "\n" + forms, 14f), gap = 3)
                ConverterAgenda.lines(activity, d).forEach { Ui.add(next, user(activity, it, 12f, Ui.muted), gap = 1) }
            }
        }
    }
}
