/*
 * Builds a scrollable home screen around a solar-month calendar, and rebuilds the whole view tree
 * in render whenever state changes: on creation, on resume, on a new intent and after almost every
 * tap. The selected day, the shown month, the picker mode and the reminder filter live in fields
 * that onSaveInstanceState keeps. Each render reads these fields to draw the month grid or picker,
 * the chosen day's occasions and three-calendar dates, prayer times, news and reminders. Blocks
 * are laid out in the order and visibility stored in preferences, and can be hidden or reordered
 * by long press or drag. Reminders are edited in a dialog built by editReminder, unless a day
 * entry or a dues record owns them; those open their own screens.
 */
package ir.mivavia.silent

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

class CalendarActivity : LocalActivity() {
    /**
     * Created in onCreate before the first render, so every later method can use it without a
     * check.
     */
    private lateinit var data: CalendarData
    /**
     * Reassigned by every render to the new scroll content, so it always points at the tree
     * currently shown.
     */
    private lateinit var body: LinearLayout
    /**
     * The day whose occasions, dates, prayer times and reminders are shown; it is the highlighted
     * cell when it falls in the shown month.
     */
    lateinit var selected: LocalDate
    /**
     * The shown solar month, always kept at day 1; the grid, the picker highlights and browse/move
     * all work from it.
     */
    lateinit var month: SolarDate
    /**
     * When true the reminder panel lists every reminder and day entry instead of only those on the
     * selected day.
     */
    private var showAll = false
    /**
     * Double-tap tracking for day cells: the day last tapped and its uptime in milliseconds. These
     * are activity fields, so they survive the render that a single tap triggers.
     */
    private var lastTapDay: LocalDate? = null
    private var lastTapAt = 0L

    // 0 days · 1 months of the year-picker's year · 2 year-picker panel of 12
    private var calendarMode = 0
    /**
     * First year of the 12-year picker panel, kept within 1300..1488 so the panel's last year,
     * yearStart + 11, never passes 1499.
     */
    private var yearStart = 1400

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        data = CalendarData(this)
        // A saved state wins over the launching intent; with neither, the day defaults to
        // data.today(). The day is stored as an epoch-day long.
        selected = if (state != null) LocalDate.ofEpochDay(state.getLong("day")) else LocalDate.ofEpochDay(intent.getLongExtra("day", data.today().toEpochDay()))
        month = CalendarMath.solar(selected).copy(day = 1)
        // Intent extra "reminders" is the same flag the bell button and onNewIntent use to show
        // all reminders.
        showAll = if (state != null) state.getBoolean("all") else intent.getBooleanExtra("reminders", false)
        // The elvis only applies when there is no saved state; Bundle.getInt yields 0 for a
        // missing key, so a saved state always supplies a value.
        calendarMode = state?.getInt("calendarMode") ?: 0
        // Starts the panel five years before the shown year. For example, year 1403 gives
        // 1398..1409; near the ends the coerce shifts the whole panel instead.
        yearStart = state?.getInt("yearStart")
            ?: (month.year - 5).coerceIn(1300, 1488)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Recovers reminder, countdown and azan scheduling and refreshes the status date each time
        // the screen returns, then renders again so changes made on other screens show. On a fresh
        // start this gives a second render right after onCreate's.
        Reminders(this).recover()
        CountdownEngine(this).recover()
        AzanEngine(this).reschedule()
        StatusDate.refresh(this)
        CalendarRefresh.schedule(this)
        render()
    }

    /**
     * Saves exactly the fields onCreate reads back: mode, panel start, selected epoch day and the
     * show-all flag.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("calendarMode", calendarMode)
        out.putInt("yearStart", yearStart)
        out.putLong("day", selected.toEpochDay())
        out.putBoolean("all", showAll)
        super.onSaveInstanceState(out)
    }

    private fun toast(value: String) = L.toast(this, value)
    /**
     * Opens an outside settings screen; if no activity can take the intent, the thrown exception
     * becomes a toast instead of a crash.
     */
    private fun external(intent: Intent) {
        try { startActivity(intent) } catch (_: Exception) { toast("این صفحه در گوشی در دسترس نیست") }
    }
    private fun row() = LinearLayout(this).also { it.orientation = LinearLayout.HORIZONTAL; it.layoutDirection = L.direction(this); it.gravity = Gravity.CENTER_VERTICAL }
    /**
     * Adds a child with weight 1 and zero width, so siblings added this way split the row evenly.
     * A negative height is passed through as a LayoutParams constant such as WRAP_CONTENT; any
     * other height is treated as dp.
     */
    private fun LinearLayout.equal(view: View, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        addView(view, LinearLayout.LayoutParams(0, if (height < 0) height else Ui.dp(this@CalendarActivity, height), 1f).apply { marginStart = Ui.dp(this@CalendarActivity, 2); marginEnd = Ui.dp(this@CalendarActivity, 2) })
    }

    override fun onNewIntent(value: Intent) {
        super.onNewIntent(value)
        // setIntent is needed because render checks intent for the "reminders" extra to scroll to
        // the reminder panel; without it the old intent would be read.
        setIntent(value)
        if (value.hasExtra("day")) {
            selected = LocalDate.ofEpochDay(value.getLongExtra("day", selected.toEpochDay()))
            month = CalendarMath.solar(selected).copy(day = 1)
        }
        // Unlike onCreate, a missing extra resets showAll to false, so reopening without the flag
        // returns to the selected-day list.
        showAll = value.getBooleanExtra("reminders", false)
        render()
    }

    /**
     * Discards the old layout and builds a fresh one with Ui.shell on every call; every listener
     * below captures views from this pass only. Order matters: all section views are built first,
     * and only then added to body in the stored block order.
     */
    fun render() {
        val root = Ui.column(this)
        val scroll = ScrollView(this)
        // The 16 passed to Ui.column is reused for padded columns throughout; body is the only
        // container the block loop adds into.
        body = Ui.column(this, 16).also { scroll.addView(it) }
        root.addView(scroll); Ui.shell(this, root)

        val header = row()
        header.addView(DesignV5.iconButton(this, "bell", "یادآورها") { startActivity(Intent(this, CalendarActivity::class.java).putExtra("reminders", true)) })
        header.equal(Ui.brand(this), 66)
        header.addView(DesignV5.iconButton(this, "plus", "ثبت رویداد جدید") { CalendarDayActions.show(this, header, selected) })
        Ui.add(body, header, top = 0)

        val today = data.today()
        val weekdayDhikr = Ui.column(this, 16).apply {
            background = Ui.gradient(context, Ui.blend(Ui.lavender, Color.WHITE, .3f), Ui.lavender, 16)
            tag = "home-daily-dhikr"; isFocusable = true
            setOnClickListener { startActivity(Intent(context, ToolsActivity::class.java).putExtra("tool", "dhikr")) }
        }
        Ui.add(weekdayDhikr, Ui.text(this, L.tr(this, "ذکر روز") + " · " + Presentation.weekday(today, L.code(this)), 12f, Ui.muted, true).apply { gravity = Gravity.CENTER }, top = 0)
        Ui.add(weekdayDhikr, Ui.text(this, "", 22f, Ui.ink, true).apply { tag = "scripture"; text = WeekdayDhikr.text(today); gravity = Gravity.CENTER }, top = 6)
        val calendar = Ui.card(this, Ui.lavender)
        val toolbar = row()
        toolbar.addView(DesignV5.iconButton(this, "chevron_right", "ماه قبل") { browse(-1) })
        // Heading text per mode: the month name and year for days, the year for the month picker,
        // and the panel range for the year picker, e.g. 1398–1409.
        val title = when (calendarMode) {
            0 -> Presentation.monthName("solar", month.month, L.code(this)) + " " + L.num(this, month.year)
            1 -> L.tr(this, "انتخاب ماه") + " • " + L.num(this, month.year)
            else -> L.tr(this, "انتخاب سال") + " • " + L.num(this, yearStart) + "–" + L.num(this, yearStart + 11)
        }
        toolbar.equal(Ui.text(this, title, 18f, Ui.ink, true).apply {
            gravity = Gravity.CENTER; minimumHeight = Ui.dp(context, 44); isFocusable = true; isClickable = true
            tag = "calendar-heading"; contentDescription = L.tr(context, "انتخاب ماه و سال")
            // Each tap on the heading steps the mode 0 → 1 → 2 → 0 and re-centers the year panel
            // on the shown year.
            setOnClickListener { calendarMode = (calendarMode + 1) % 3; yearStart = (month.year - 5).coerceIn(1300, 1488); render() }
        })
        toolbar.addView(DesignV5.iconButton(this, "chevron_left", "ماه بعد") { browse(1) })
        Ui.add(calendar, toolbar, top = 0)
        val actions = row()
        // Jumps back to today's month in day mode, whatever picker was open.
        actions.equal(Ui.text(this, "امروز", 12f, Ui.accent, true).apply { gravity = Gravity.CENTER; minimumHeight = Ui.dp(context, 44); isFocusable = true; setOnClickListener { selected = data.today(); month = CalendarMath.solar(selected).copy(day = 1); calendarMode = 0; render() } })
        actions.equal(Ui.text(this, "تنظیمات تقویم", 12f, Ui.muted).apply { gravity = Gravity.CENTER; minimumHeight = Ui.dp(context, 44); isFocusable = true; setOnClickListener { CalendarOptions.show(this@CalendarActivity) { render() } } })
        Ui.add(calendar, actions, top = 0)
        if (calendarMode != 0) {
            // Month picker (mode 1) or year picker (mode 2), three buttons per row;
            // a picked year opens its months, a picked month opens its days.
            for (rowIndex in 0 until 4) {
                val grid = row()
                for (column in 0 until 3) {
                    // Month picker values run 1..12 over the 4×3 grid; year picker values run
                    // yearStart..yearStart+11. For example, row 2, column 1 gives month 8, or
                    // yearStart + 7.
                    val value = if (calendarMode == 1) rowIndex * 3 + column + 1 else yearStart + rowIndex * 3 + column
                    val label = if (calendarMode == 1) Presentation.monthName("solar", value, L.code(this)) else L.num(this, value)
                    val current = if (calendarMode == 1) month.month else month.year
                    grid.equal(Ui.button(this, label, if (value == current) Ui.mint else Ui.sky) {
                        // Picking a year opens that year's months, and picking a month opens its
                        // days. In both cases the day resets to 1, and selected moves to the first
                        // of the chosen month through CalendarMath.gregorian.
                        if (calendarMode == 1) { month = month.copy(month = value, day = 1); calendarMode = 0 } else { month = month.copy(year = value, day = 1); calendarMode = 1 }
                        selected = CalendarMath.gregorian(month); render()
                    })
                }
                Ui.add(calendar, grid, top = 6)
            }
        } else {
        val weekdays = row()
        (0..6).forEach { index ->
            val name = Presentation.weekday(LocalDate.of(2026, 3, 21).plusDays(index.toLong()), L.code(this))
            // A fixed start day stepped by 0..6 days yields the seven weekday names in the grid's
            // column order; only the first two characters are shown, and the seventh column gets
            // the holiday color.
            weekdays.equal(Ui.text(this, name.take(2), 11f, if (index == 6) Color.rgb(163, 59, 96) else Ui.muted, true).apply { gravity = Gravity.CENTER }, 26)
        }
        Ui.add(calendar, weekdays, top = 4)
        // leading is the column of the month's first day; cells before it and after the last day
        // are blank spacers.
        val first = CalendarMath.gregorian(month)
        val leading = CalendarMath.weekday(first)
        val days = CalendarMath.days(month.year, month.month)
        // Dates of reminders not marked done, taken in the app's zone; matching cells get a
        // trailing dot.
        val reminderDays = Reminders(this).items().filter { it.status != "done" }
            .map { Instant.ofEpochMilli(it.due).atZone(data.zone()).toLocalDate() }.toSet()
        // Rounds the cell count up to whole weeks. For example, leading 3 and 31 days give
        // (3+31+6)/7 = 5 rows.
        val weeks = (leading + days + 6) / 7
        for (week in 0 until weeks) {
            val line = row()
            for (column in 0 until 7) {
                // Converts a grid position to a day of the month. With leading 3, week 0 column 3
                // gives 0+3-3+1 = 1; columns 0..2 give 0 or less and become spacers.
                val number = week * 7 + column - leading + 1
                if (number !in 1..days) { line.equal(TextView(this), 40); continue }
                val date = first.plusDays(number - 1L)
                val event = data.events(date)
                // Today is drawn bold, holidays in the rose color, and reminder days with a dot.
                // contentDescription carries the full title plus a holiday note for accessibility.
                val cell = Ui.text(this, L.num(this, number) + if (date in reminderDays) " •" else "", 16f, if (event.holiday) Color.rgb(163, 59, 96) else Ui.ink, date == data.today()).apply {
                    gravity = Gravity.CENTER; contentDescription = CalendarMath.title(date) + if (event.holiday) "، تعطیل" else ""
                    background = Ui.shape(Ui.tone(if (date == selected) Ui.accent else if (event.holiday) Color.rgb(255, 234, 240) else Color.WHITE), Ui.dp(context, 10).toFloat(), if (date == selected) Ui.accent else Ui.border)
                    if (date == selected) { setTextColor(Color.WHITE); contentDescription = "$contentDescription، ${L.tr(context, "انتخاب‌شده")}" }
                    // Today keeps a lavender fill with an accent border unless it is also
                    // selected, in which case the selected styling set above stays.
                    if (date == data.today()) { tag = "calendar-today"; if (date != selected) background = Ui.shape(Ui.tone(Ui.lavender), Ui.dp(context, 10).toFloat(), Ui.accent) }
                    isSelected = date == selected
                    isFocusable = true
                    setOnClickListener {
                        // Single tap selects; double tap opens the day menu. Two
                        // taps within the system double-tap window on the same day.
                        val now = SystemClock.uptimeMillis()
                        // A second tap counts as a double only on the same day and within the
                        // system double-tap timeout. For example, with a 300 ms timeout, taps at
                        // 1000 and 1250 count; a tap at 1400 does not.
                        val isDouble = lastTapDay == date && now - lastTapAt in 0L..ViewConfiguration.getDoubleTapTimeout().toLong()
                        // After a double the tracking is cleared, so a third quick tap starts a
                        // new pair instead of opening the menu again.
                        lastTapDay = if (isDouble) null else date
                        lastTapAt = now
                        selected = date
                        // A single tap re-renders to move the highlight; a double tap has already
                        // set selected and opens the day menu anchored on this cell, without
                        // re-rendering.
                        if (isDouble) CalendarDayActions.show(this@CalendarActivity, this, date) else render()
                    }
                    // The hold callback also clears the double-tap tracking, so a tap right after
                    // a hold is not paired with an earlier one.
                    DayHold.bind(this) { lastTapDay = null; selected = date; CalendarDayActions.show(this@CalendarActivity, this, date) }
                }
                line.equal(cell, 40)
            }
            Ui.add(calendar, line, top = 3)
        }
        }
        // Occasions for the selected day, used by the events panel, the day card dialog and the
        // background color.
        val selectedEvents = data.events(selected)
        // Without occasions, a year outside 1405 that is not projected has no
        // official occasions added yet.
        val selectedTitles = selectedEvents.titles.ifEmpty { listOf(when {
            // The first and last branches give the same message; only a year other than 1405 that
            // is not projected gets the message that this year's official occasions are not added
            // yet.
            CalendarMath.solar(selected).year != 1405 && FutureCalendar.projected(selected) ->
                "مناسبت ثبت‌شده‌ای برای این روز نیست."
            CalendarMath.solar(selected).year != 1405 -> "مناسبت‌های رسمی این سال هنوز اضافه نشده‌اند"
            else -> "مناسبت ثبت‌شده‌ای برای این روز نیست."
        }) }
        val dayEvents = Ui.column(this, 10).apply {
            tag = "calendar-events"
            // The panel's background follows the holiday flag: rose for holidays, sky otherwise.
            background = Ui.surface(context, if (selectedEvents.holiday) Ui.rose else Ui.sky, 14)
            Ui.add(this, Ui.text(this@CalendarActivity, Presentation.weekday(selected, L.code(this@CalendarActivity)) + if (selectedEvents.holiday) " • " + L.tr(this@CalendarActivity, "تعطیل") else "", 14f, Ui.accent, true), top = 0)
            selectedTitles.forEach {
                Ui.add(this, Ui.text(this@CalendarActivity, it, 14f, Ui.ink).apply { setLineSpacing(Ui.dp(context, 3).toFloat(), 1.05f) }, top = 5)
            }
            if (FutureCalendar.projected(selected)) {
                Ui.add(this, Ui.text(this@CalendarActivity, "مناسبت‌های ۱۴۰۶ تا ۱۴۲۰ بر پایهٔ قواعد فعلی محاسبه شده‌اند؛ تاریخ‌های قمری و تعطیلی‌های جدید نیازمند تأیید سالانه‌اند.", 11f, Ui.muted), top = 7)
            }
        }
        // The panel is added only when there are real titles or the day is projected;
        // selectedTitles still feeds the day card's dialog either way.
        if (selectedEvents.titles.isNotEmpty() || FutureCalendar.projected(selected)) Ui.add(calendar, dayEvents, top = 8)
        Ui.add(calendar, DesignV5.row(this).apply {
            addView(Ui.text(this@CalendarActivity, "افزودن یادداشت یا یادآور", 12f, Ui.accent).apply {
                minimumHeight = Ui.dp(context, 44); isFocusable = true; setOnClickListener { CalendarDayActions.show(this@CalendarActivity, this, selected) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(DesignV5.iconButton(this@CalendarActivity, "plus", "ثبت رویداد") { CalendarDayActions.show(this@CalendarActivity, this, selected) })
        }, top = 4)

        val day = Ui.card(this, Ui.sky).apply {
            setPadding(Ui.dp(context, 6), Ui.dp(context, 8), Ui.dp(context, 6), Ui.dp(context, 8))
        }
        val dateLine = row()
        listOf("solar" to "شمسی", "gregorian" to "میلادی", "lunar" to "قمری").forEach { (system, title) ->
            dateLine.equal(Ui.column(this, 3).apply {
                Ui.add(this, Ui.text(this@CalendarActivity, title, 10f, Ui.muted).apply { gravity = Gravity.CENTER }, top = 0)
                // Each date is shown left-to-right.
                Ui.add(this, Ui.text(this@CalendarActivity, Presentation.orderedDate(Presentation.date(selected, system, false, L.code(this@CalendarActivity), data.lunarAdjust())), 11f, Ui.ink, true)
                    .apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR }, top = 5)
            })
        }
        Ui.add(day, dateLine, top = 0)
        // Tapping the date card shows the weekday and the same occasion lines, including the
        // fallback message when there are none.
        day.setOnClickListener {
            GlassDialog(this)
                .setTitle(Presentation.weekday(selected, L.code(this)))
                .setMessage(selectedTitles.joinToString("\n"))
                .setPositiveButton("بستن", null)
                .show()
        }
        val prayer = Ui.card(this, Ui.mint).apply { setPadding(Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10)) }
        Ui.add(prayer, DesignV5.section(this, "اوقات شرعی", data.place().name) { placeEditor() }, top = 0)
        val strip = row()
        val prayers = data.prayers(selected)
        // Prayer keys in display order; the same key indexes prayers.minute and the label map, so
        // getValue fails on any key missing from the map.
        for (key in listOf(0, 1, 2, 6, 4, 7)) {
            val name = mapOf(0 to "صبح", 1 to "طلوع", 2 to "ظهر", 6 to "عصر", 4 to "مغرب", 7 to "عشا").getValue(key)
            // The key-2 cell is highlighted in mint. A tap opens azan settings for that prayer,
            // except key 1, which is sent as 0.
            strip.equal(Ui.text(this, name + "\n" + PrayerMath.time(prayers.minute(key)), 11f, Ui.ink, true).apply { gravity = Gravity.CENTER; background = Ui.shape(Ui.tone(if (key == 2) Ui.mint else Color.rgb(250, 250, 255)), Ui.dp(context, 10).toFloat()); setOnClickListener { startActivity(Intent(this@CalendarActivity, AzanSettingsActivity::class.java).putExtra("prayer", if (key == 1) 0 else key)) } }, 58)
        }
        Ui.add(prayer, strip, top = 4)
        prayer.contentDescription = L.tr(this, "اوقات شرعی") + " • " + data.place().name

        val headlines = NewsData.read(this)
        val newsStrip = Ui.column(this).apply {
            tag = "home-news"
            if (headlines.isNotEmpty())
                // With headlines, a ticker of titles and links is added at height 48; otherwise an
                // entry opens the news tool to choose sources.
                Ui.add(this, NewsTickerView(this@CalendarActivity, headlines.map { it.title }, headlines.map { it.link }), 48, 0)
            else Ui.add(this, Ui.menu(this@CalendarActivity, "خبرها", "برای دریافت خبر، منابع دلخواهتان را انتخاب کنید", "news") {
                startActivity(Intent(this@CalendarActivity, ToolsActivity::class.java).putExtra("tool", "news"))
            }, top = 0)
        }

        val reminderPanel = Ui.card(this, Ui.rose)
        val reminderActions = row()
        reminderActions.equal(Ui.button(this, "＋ جدید", Ui.rose) { editReminder(null) })
        // The button label names the view it switches to, so "this day" is shown while all
        // reminders are listed.
        reminderActions.equal(Ui.button(this, if (showAll) "این روز" else "همه", Ui.sky) { showAll = !showAll; render() })
        reminderActions.equal(Ui.button(this, "تنظیمات", Ui.sky) { startActivity(Intent(this, ReminderSettingsActivity::class.java)) })
        Ui.add(reminderPanel, reminderActions, top = 0)
        val list = Ui.column(this)
        val reminderStore = Reminders(this)
        // Reminders whose due date, taken in the app's zone, is the selected day, or all of them
        // when showAll is set, sorted by due time.
        val anchors = reminderStore.items().filter { showAll || Instant.ofEpochMilli(it.due).atZone(data.zone()).toLocalDate() == selected }.sortedBy { it.due }
        // Day-menu entries render beside reminders; an entry backing a visible
        // reminder (already rendered) is not doubled.
        val dayEntries = DayEntries.all(this).filter { (showAll || DayEntries.date(it, selected) == selected) && anchors.none { r -> r.id == "note-${it.id}" } }
        if (anchors.isEmpty() && dayEntries.isEmpty()) Ui.add(list, Ui.text(this, "هنوز یادآوری ثبت نشده است.", 13f, Ui.muted))
        for (e in dayEntries) {
            Ui.add(list, Ui.menu(this, e.title, DayEntries.label(e.category),
                DayEntries.icon(e.category)) { startActivity(Intent(this, DayEntryActivity::class.java).putExtra("entry", e.id)) }, top = 5)
        }
        for (r in anchors) {
            // The shown time uses the reminder's own stored zone, not the app zone used for
            // filtering above.
            val local = Instant.ofEpochMilli(r.due).atZone(ZoneId.of(r.zone))
            val line = row().apply {
                background = Ui.surface(context, if (r.status == "done") Ui.mint else Ui.rose, 12)
                setPadding(Ui.dp(context, 8), 0, Ui.dp(context, 8), 0)
            }
            // The icon key is read per reminder id and falls back to "bell"; tapping the icon
            // switches the panel to all reminders.
            line.addView(Ui.text(this, ReminderIcons.mark(Store(this).prefs.getString("reminder.${r.id}.icon", "bell")!!), 20f, Ui.accent).apply { gravity = Gravity.CENTER; setOnClickListener { showAll = true; render() } }, LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 48)))
            line.equal(Ui.text(this, "", 14f, Ui.ink, true).apply { tag = "user-content"; text = r.title; maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setOnClickListener { editReminder(r) } })
            line.addView(Ui.text(this, Presentation.time(local.hour * 60 + local.minute, L.code(this)) + if (r.status == "done") " ✓" else "", 12f, Ui.muted).apply {
                textDirection = View.TEXT_DIRECTION_LTR
                setOnClickListener { editReminder(r) }
            })
            val remove = Ui.button(this, "حذف", Ui.rose) { confirmDelete(r) }.apply { contentDescription = L.tr(context, "حذف یادآور"); textSize = 12f; minWidth = 0; minimumWidth = 0; setPadding(0,0,0,0) }
            line.addView(remove, LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 44)).apply { marginStart = Ui.dp(this@CalendarActivity, 4) })
            // A long press on a row offers edit, mark done and delete, by item index 0, 1 and 2;
            // marking done re-renders so the row turns mint with a check.
            line.setOnLongClickListener {
                GlassDialog(this).setTitle(r.title.take(60))
                    .setItems(arrayOf(L.tr(this, "ویرایش"), L.tr(this, "انجام شد"), L.tr(this, "حذف"))) { _, which ->
                        when (which) { 0 -> editReminder(r); 1 -> { reminderStore.done(r.id, r.token); render() }; 2 -> confirmDelete(r) }
                    }.show(); true
            }
            Ui.add(list, line, top = 5)
        }
        // The list scrolls in its own box once it holds more than three items.
        val listScroll = ScrollView(this).apply { addView(list); isNestedScrollingEnabled = true }
        // With more than three rows the list box is capped at a height of 200 and scrolls inside
        // the page; otherwise it wraps its content.
        Ui.add(reminderPanel, listScroll, if (anchors.size + dayEntries.size > 3) 200 else ViewGroup.LayoutParams.WRAP_CONTENT, 6)

        // Wraps the month card so a swipe calls browse with a direction, the same path the chevron
        // buttons use.
        val swipeMonth = CalendarSwipe(this) { browse(it) }.apply {
            addView(calendar, FrameLayout.LayoutParams(-1, -2))
            tag = "calendar-swipe"
        }
        // Keys here must cover every name BlockOrder.read can return, because the loop below uses
        // getValue, which throws on a missing key.
        val sections = mapOf(
            "dhikr" to weekdayDhikr,
            "tiles" to HomeTiles.view(this) { render() },
            "month" to swipeMonth, "day" to day, "upcoming" to UpcomingUi.card(this),
            "prayer" to prayer, "reminders" to reminderPanel, "news" to newsStrip)
        val prefs = Store(this).prefs
        // Hidden block names are stored as a string set in prefs; sectionEditor adds to it and
        // clears it.
        val hidden = prefs.getStringSet("home.hidden", emptySet())!!
        // The reminders block is left out when it would be empty, and shown when all reminders are asked for even if hidden.
        val ordered = BlockOrder.read(this, "calendar.blockOrder", BlockOrder.calendar)
            .filter { (it !in hidden || (it == "reminders" && showAll)) && (it != "reminders" || showAll || anchors.isNotEmpty() || dayEntries.isNotEmpty()) }

        for (name in ordered) {
            // Each block gets a holder tagged with its name, so the same long-press and drop
            // handling applies to both holder and block.
            val view = sections.getValue(name)
            val holder = Ui.column(this)
            holder.tag = "home-block-$name"
            holder.addView(view, LinearLayout.LayoutParams(-1, -2))
            Ui.add(body, holder, top = 9)
            // A long press opens the block's editor; dropping a dragged block on
            // this one reorders them.
            holder.setOnLongClickListener { sectionEditor(name); true }
            view.setOnLongClickListener { sectionEditor(name); true }
            // Returning true for ACTION_DRAG_STARTED registers this view for the drag, so it later
            // receives the drop. The clip's first item text is the dragged block's name; dropping
            // a block on itself only re-renders.
            view.setOnDragListener { _, event ->
                if (event.action == DragEvent.ACTION_DROP) {
                    val source = event.clipData?.getItemAt(0)?.text?.toString() ?: return@setOnDragListener false
                    if (source != name) BlockOrder.move(prefs, "calendar.blockOrder", BlockOrder.calendar, source, name)
                    render(); true
                } else event.action == DragEvent.ACTION_DRAG_STARTED
            }
        }
        // The extra is removed so later renders of this intent do not scroll again.
        if (intent.getBooleanExtra("reminders", false)) {
            intent.removeExtra("reminders")
            // Posted so it runs after layout, when the panel's holder top has a measured value;
            // read synchronously it would still be zero.
            scroll.post { scroll.scrollTo(0, (reminderPanel.parent as? View)?.top ?: reminderPanel.top) }
        }
    }

    /**
     * Deletion happens only on the positive button, then the screen re-renders without the row.
     */
    private fun confirmDelete(r: Reminder) {
        GlassDialog(this).setTitle(r.title.take(60)).setMessage("این یادآور حذف شود؟")
            .setPositiveButton("حذف") { _, _ -> Reminders(this).delete(r.id); render() }
            .setNegativeButton("انصراف", null).show()
    }

    private fun sectionEditor(key: String) {
        // Item 0 opens the reorder settings, item 1 hides this block, and item 2 restores all
        // hidden blocks.
        GlassDialog(this).setTitle(BlockOrder.label(key)).setItems(arrayOf(L.tr(this, "جابه‌جایی"), L.tr(this, "حذف از خانه"), L.tr(this, "بازگرداندن بخش‌ها"))) { _, index ->
            when (index) {
                0 -> BlockOrder.settings(this, "calendar.blockOrder", BlockOrder.calendar) { render() }
                // The stored set is copied before adding, since Android's getStringSet result must
                // not be modified in place. commit writes synchronously, so the following render
                // already sees the block hidden.
                1 -> Store(this).prefs.let { p -> p.edit().putStringSet("home.hidden", p.getStringSet("home.hidden", emptySet())!!.toMutableSet().also { it.add(key) }).commit(); render() }
                2 -> { Store(this).prefs.edit().remove("home.hidden").commit(); render() }
            }
        }.show()
    }

    /**
     * The arrows and swipes act per mode: they step a month, step a year within 1300..1499, or
     * move the year panel by twelve within 1300..1488.
     */
    private fun browse(delta: Int) {
        when (calendarMode) {
            0 -> move(delta)
            1 -> {
                // Stepping the year keeps the month; selected follows to that month's first day.
                month = month.copy(year = (month.year + delta).coerceIn(1300, 1499))
                selected = CalendarMath.gregorian(month); render()
            }
            else -> { yearStart = (yearStart + delta * 12).coerceIn(1300, 1488); render() }
        }
    }

    private fun move(delta: Int) {
        // Works on a month count so year boundaries carry. For example, 1402/12 with delta 1 gives
        // serial 1402*12+11+1 = 16836; 16836/12 = 1403 and 16836%12+1 = 1, so the result is
        // 1403/1.
        val serial = month.year * 12 + month.month - 1 + delta
        val year = serial / 12
        // Months outside 1300..1499 are ignored: the method returns before changing month or
        // selected.
        if (year !in 1300..1499) return
        month = SolarDate(year, serial % 12 + 1, 1)
        selected = CalendarMath.gregorian(month)
        render()
    }

    /**
     * Text field whose hint doubles as its accessibility label; numeric fields switch to a number
     * keyboard with a restricted set of accepted characters.
     */
    private fun input(label: String, value: String, numeric: Boolean = false) = EditText(this).apply {
        hint = label; contentDescription = label; setText(value); setSingleLine(); Ui.input(this)
        if (numeric) {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Accepts ASCII, Persian and Arabic-Indic digits.
            keyListener = DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩.-")
        }
    }
    // Converts Persian and Arabic-Indic digits and the Arabic decimal separator to ASCII.
    private fun normalized(text: String): String = buildString(text.length) {
        // Each digit maps by its offset from zero in its own script. For example, the Persian
        // digit three is '۰' + 3, so it becomes '0' + 3 = '3'; other characters pass through.
        for (c in text.trim()) append(when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); '٫' -> '.'; else -> c })
    }
    private fun placeEditor() = startActivity(Intent(this, PlaceSearchActivity::class.java))

    fun notificationAccess(lock: Boolean = false) {
        // On Android 13+ the notification permission is asked for first;
        // otherwise the reminder channel's settings page opens.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Returns after the request, so the settings page is not opened in the same call; the
            // user calls again once the permission is granted.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 62)
            return
        }
        // lock selects the lock-screen alarm channel instead of the regular reminder channel.
        val channel = if (lock) "reminder_alarm_v3" else "reminders_v2"
        external(AndroidCompat.notificationSettings(this, channel))
    }

    /**
     * Builds the reminder editor dialog for a new reminder (null) or an existing one, after
     * routing owned reminders to their own editors.
     */
    fun editReminder(old: Reminder?) {
        // A reminder owned by a day-menu entry is edited in that entry's form.
        val linked = old?.let { DayEntries.fromReminder(this, it.id) }
        if (linked != null) {
            startActivity(Intent(this, DayEntryActivity::class.java)
                .putExtra("entry", linked.id))
            return
        }
        // A dues-sourced reminder is edited in the dues editor.
        if (old != null && Dues.read(this, old.id) != null) {
            startActivity(Intent(this, DuesActivity::class.java).putExtra("editId", old.id))
            return
        }
        // An existing reminder is edited in its own stored zone; a new one uses the app zone.
        val zone = old?.let { ZoneId.of(it.zone) } ?: data.zone()
        // A new reminder defaults to an hour from now, on the selected day.
        val now = ZonedDateTime.now(zone)
        val nextHour = now.plusHours(1).withSecond(0).withNano(0)
        // Picks the starting date and time. An existing reminder starts at its due time. If the
        // selected day is today, the start is one hour from now with seconds zeroed, e.g. 14:25:40
        // gives 15:25:00. For any other selected day, the start is that day at the same 15:25.
        val defaultTime = if (old != null) Instant.ofEpochMilli(old.due).atZone(zone)
        else if (selected == LocalDate.now(zone)) nextHour else selected.atTime(nextHour.toLocalTime()).atZone(zone)
        val fields = Ui.column(this, 16)
        val title = input("عنوان یادآور", old?.title ?: "").apply {
            // Multi-line title, capped at 2,000 characters.
            setSingleLine(false); minLines = 2; maxLines = 6
            filters = arrayOf(InputFilter.LengthFilter(2000))
        }
        Ui.add(fields, title, top = 0)
        Ui.add(fields, Ui.text(this, "تاریخ و ساعت را با کشیدن ستون‌ها انتخاب کنید", 14f, Ui.muted))
        val date = DateWheels(this, defaultTime.toLocalDate())
        Ui.add(fields, date.view)
        val time = TimeWheels(this, defaultTime.hour, defaultTime.minute)
        Ui.add(fields, time.view)
        Ui.add(fields, Ui.text(this, "تکرار یادآور", 15f, Ui.ink, true))
        val repeat = Ui.selector(this, Recurrence.labels).apply {
            // A stored repeat kind not found in Recurrence.kinds gives index -1, which the coerce
            // turns into the first entry.
            setSelection(Recurrence.kinds.indexOf(old?.repeat ?: "none").coerceAtLeast(0))
        }
        Ui.add(fields, repeat)
        // One toggle per weekday, used by the weekly repeat.
        val weekdays = Ui.column(this)
        // Toggle indices 0..6 follow the same fixed anchor as the grid header. A new reminder
        // preselects only its default day's weekday.
        val chips = (0..6).map { offset ->
            Ui.toggle(this, Presentation.weekday(LocalDate.of(2026, 3, 21).plusDays(offset.toLong()), L.code(this)), (old?.weekdays ?: setOf(CalendarMath.weekday(defaultTime.toLocalDate()))).contains(offset)).also { Ui.add(weekdays, it, top = 3) }
        }
        Ui.add(fields, weekdays)
        // Explicit dates, seeded with the initial day.
        val explicit = (old?.dates ?: listOf(defaultTime.toLocalDate().toEpochDay())).toMutableSet()
        val dateBox = Ui.column(this).also { box ->
            val list = Ui.column(this)
            Ui.add(box, list, top = 0)
            // Adds the day currently on the date wheels; the set drops duplicates, so adding the
            // same day twice shows it once.
            Ui.add(box, Ui.button(this, "افزودن تاریخ انتخاب‌شده", Ui.mint, EditReminderAddDate(explicit, date, list, this)))
            showDates(list, explicit, this)
        }
        Ui.add(fields, dateBox)
        repeat.onItemSelectedListener = EditReminderRepeatListener(repeat, weekdays, dateBox); refreshRepeat(repeat, weekdays, dateBox)

        // Icon choices display each key's mark; the current icon is read from prefs keyed by the
        // reminder id and falls back to "bell".
        val icon = Ui.selector(this, ReminderIcons.names, displays = ReminderIcons.keys.map { ReminderIcons.mark(it) }).apply {
            setSelection(ReminderIcons.keys.indexOf(Store(this@CalendarActivity).prefs.getString("reminder.${old?.id}.icon", "bell")).coerceAtLeast(0))
        }
        Ui.add(fields, Ui.text(this, "آیکون یادآور", 14f)); Ui.add(fields, icon)
        // The sound picker adds itself to fields under a key built from the reminder id.
        val sound = ReminderSounds.picker(fields, "reminder.${old?.id}.sound", save = false)
        val locked = Ui.toggle(this, "نمایش یادآور روی صفحهٔ قفل", old?.lockScreen ?: true)
        Ui.add(fields, locked)
        Ui.add(fields, Ui.button(this, "تنظیمات یادآوری و صفحهٔ قفل", Ui.sky) {
            startActivity(Intent(this, ReminderSettingsActivity::class.java))
        })
        Ui.add(fields, Ui.text(this, "تکرار ماهانه و سالانه بر اساس شمسی است؛ اگر روز در ماه مقصد نباشد، آخرین روز آن ماه انتخاب می‌شود. ساعت پس از تعویق تغییر نمی‌کند.", 12f, Ui.muted))
        Ui.add(fields, Ui.text(this, "زمان بر اساس " + zone.id, 12f, Ui.muted))
        val warning = Ui.text(this, "", 13f, Color.rgb(163, 59, 96)); Ui.add(fields, warning)
        // For an existing reminder, a neutral button offers delete through the same confirmation
        // as the list.
        val dialog = GlassDialog(this).setTitle(if (old == null) "یادآور جدید" else "ویرایش یادآور")
            .setView(ScrollView(this).apply { addView(fields) }).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null)
            .apply { if (old != null) setNeutralButton(L.tr(this@CalendarActivity, "حذف یادآور")) { _, _ -> confirmDelete(old) } }
            .create()
        // The save handling is bound in the show listener, once the dialog's buttons exist. It
        // receives every field, the explicit date set, the zone, the old reminder and the warning
        // text.
        dialog.setOnShowListener {
            CalendarEditSave.bind(dialog, title, date, time, repeat, chips, explicit, zone, old, this, icon, sound, locked, warning)
        }
        dialog.show()
    }

    companion object {
        // Rebuilds the date buttons from the sorted set on each change; tapping a button removes
        // that epoch day and redraws. The set is shared with the save binding, so removals reach
        // the saved result.
        fun showDates(list: LinearLayout, explicit: MutableSet<Long>, activity: CalendarActivity) {
            list.removeAllViews()
            explicit.sorted().forEach { epoch ->
                val date = LocalDate.ofEpochDay(epoch)
                Ui.add(list, Ui.button(activity, Presentation.orderedDate(Presentation.date(date, "solar", true, L.code(activity))) + "  ×", Ui.rose, EditReminderRemoveDate(explicit, epoch, list, activity)), top = 4)
            }
        }

        fun refreshRepeat(repeat: Spinner, weekdays: LinearLayout, datesBox: LinearLayout) {
            // Shows the weekday toggles only for the "weekdays" kind and the date list only for
            // "dates". It is called once right after the listener is set, so the initial selection
            // is applied.
            val chosen = Recurrence.kinds[repeat.selectedItemPosition]
            weekdays.visibility = if (chosen == "weekdays") View.VISIBLE else View.GONE
            datesBox.visibility = if (chosen == "dates") View.VISIBLE else View.GONE
        }
    }
}
