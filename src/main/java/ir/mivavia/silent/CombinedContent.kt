/*
 * Builds the RemoteViews for a combined calendar widget: three dates, a clock, a hero area, prayer
 * times, and configurable upper and lower blocks. Every layout decision reads per-widget
 * preferences keyed "widget.<id>.*" through Store, and most sizes come from size(), which
 * blocks(), heroHeight() and each bind method call again instead of sharing one result. bind() is
 * the full render: it sets visibility, calls bindDates, bindClock, bindPrayers, bindExtras,
 * CalendarAdditions.bind and bindHero, then stores the rendered day and schedules a refresh.
 * refreshClock() is the light path, a partial update built only from bindClock and bindHero, and
 * heroStamps lets it skip unchanged hero text. preview() injects a size into previewSizes so that
 * size() returns it while the draw lambda runs.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate

// Calendar blocks and hero text.
object CombinedContent {
    // Preview metrics are tied to this render only, not the real widget instance.
    private val previewSizes = mutableMapOf<Int, Pair<Int, Int>>()

    // Renders with explicit dimensions in place of the widget's reported size.
    fun preview(c: Context, id: Int, width: Int, height: Int, draw: () -> RemoteViews): RemoteViews {
        // The entry lives only for the draw call, and the finally block removes it even if draw
        // throws, so a preview size never leaks into later real renders through size().
        previewSizes[id] = width to height
        return try { draw() } finally { previewSizes.remove(id) }
    }

    /**
     * Seeds a widget's slot configuration by one of three paths: existing slots are kept, a
     * non-negative id copies the "widget.-1." template, and otherwise slots are built from
     * presets. Every path ends in CalendarAdditions.ensureDefault.
     */
    fun defaults(context: Context, id: Int) {
        val store = Store(context)
        // Never overwrite an existing card.
        if (store.prefs.contains("widget.$id.slots")) {
            CalendarAdditions.ensureDefault(context, id)
            return
        }
        // Clone the settings of the default widget into the new instance.
        if (id >= 0) {
            // Each template key is copied with its prefix rewritten, so for id 7 "widget.-1.theme"
            // becomes "widget.7.theme". Values of any type other than the five handled ones are
            // not copied, and non-string set entries are dropped.
            val editor = store.prefs.edit()
            store.prefs.all
                .filterKeys { it.startsWith("widget.-1.") }
                .forEach { (key, value) ->
                    val copied = key.replace("widget.-1.", "widget.$id.")
                    when (value) {
                        is String -> editor.putString(copied, value)
                        is Int -> editor.putInt(copied, value)
                        is Boolean -> editor.putBoolean(copied, value)
                        is Float -> editor.putFloat(copied, value)
                        is Set<*> -> editor.putStringSet(copied, value.filterIsInstance<String>().toSet())
                    }
                }
            // commit writes synchronously, so the copied keys are stored before the template
            // additions are cloned and before slots is checked.
            editor.commit()
            CalendarAdditions.cloneTemplate(context, id)
            // If the template held slots, the copy is complete. Otherwise, and for every negative
            // id, the code falls through to building slots from presets.
            if (store.prefs.contains("widget.$id.slots")) {
                CalendarAdditions.ensureDefault(context, id)
                return
            }
        }
        // The first three presets are used in order, with presets[0] standing in for any that are
        // missing, and the fourth slot takes the first sleep preset or else presets[0]. For
        // example, presets [A, B] with no sleep preset give [A, B, A, A]. An empty preset list
        // throws at presets[0].
        val presets = store.presets()
        val defaults = listOf(
            presets[0],
            presets.getOrElse(1) { presets[0] },
            presets.getOrElse(2) { presets[0] },
            presets.firstOrNull { it.sleep } ?: presets[0]
        )
        // Theme and opacity keep any value the template copy just wrote, and otherwise default to
        // Widgets.DEFAULT_THEME and 80.
        store.saveWidget(
            id,
            defaults.map { WidgetSlotConfig(it.id, it.minutes, it.sleep) },
            store.prefs.getInt("widget.$id.theme", Widgets.DEFAULT_THEME),
            store.prefs.getInt("widget.$id.opacity", 80)
        )
        CalendarAdditions.ensureDefault(context, id)
    }

    /**
     * Returns width and height in dp, with a pending preview size taking priority. Portrait reads
     * the minimum width and maximum height. Missing options default to 320 and 160, and results
     * are clamped, so a reported width of 200 becomes 250.
     */
    fun size(c: Context, id: Int): Pair<Int, Int> {
        previewSizes[id]?.let { return it }
        val options = AppWidgetManager.getInstance(c.applicationContext).getAppWidgetOptions(id)
        val landscape = c.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape reads the maximum width and the minimum height.
        val rawWidth = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
            320
        )
        val availableHeight = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
            160
        )
        return rawWidth.coerceIn(250, 700) to availableHeight.coerceIn(110, 700)
    }

    /**
     * Flags default to true, so a part is hidden only after its key has been stored as false.
     */
    fun shown(c: Context, id: Int, part: String) = Store(c).prefs.getBoolean("widget.$id.show.$part", true)

    /**
     * A stored value wins. With none stored, the default is "none" when prayerBlock is 2 and
     * "prayer" otherwise. Null or any name outside the six listed falls back to "prayer".
     */
    fun upper(c: Context, id: Int): String =
        (Store(c).prefs.getString("widget.$id.upper", if (Store(c).prefs.getInt("widget.$id.prayerBlock", 1) == 2) "none" else "prayer")
            ?: "prayer").takeIf { it in listOf("prayer", "silent", "timer", "news", "upcoming", "none") } ?: "prayer"

    /**
     * Accepts the same six names as upper(), but the default and fallback is "silent".
     */
    fun controls(c: Context, id: Int): String =
        (Store(c).prefs.getString("widget.$id.controls", "silent") ?: "silent")
            .takeIf { it in listOf("prayer", "silent", "timer", "news", "upcoming", "none") } ?: "silent"

    /**
     * index is a cell position 0..5 as laid out by prayerSlots, not a prayer number.
     */
    fun prayerShown(c: Context, id: Int, index: Int) =
        Store(c).prefs.getBoolean("widget.$id.prayerVisible.$index", true)

    // True when an addition is in silent mode or a visible block holds the silent controls.
    fun silentEnabled(c: Context, id: Int) =
        CalendarAdditions.read(c, id).any { it.mode == "silent" } ||
            !((controls(c, id) != "silent" || blocks(c, id).second == 2) &&
                (upper(c, id) != "silent" || blocks(c, id).first == 2))

    // Block sizes of the upper and lower areas; 2 marks a hidden block.
    fun blocks(c: Context, id: Int): Pair<Int, Int> {
        // Each block is 2 (hidden) when its choice is "none". The upper block is also 2 when it
        // shows prayers but all six cells are hidden. Otherwise the stored block setting is passed
        // with the height to Presentation.effectiveBlock.
        val store = Store(c)
        val height = size(c, id).second
        val prayer = if (upper(c, id) == "none") 2
        else if (upper(c, id) == "prayer" && (0..5).none { prayerShown(c, id, it) }) 2
        else Presentation.effectiveBlock(store.prefs.getInt("widget.$id.prayerBlock", 1), height)
        val silent = if (controls(c, id) == "none") 2
            else Presentation.effectiveBlock(store.prefs.getInt("widget.$id.silentBlock", 1), height)
        return prayer to silent
    }

    /**
     * Builds a layout resource name. Blocks (1, 0) with order 3 give "combined_1_0_o3".
     */
    fun variant(c: Context, id: Int): String {
        val (prayer, silent) = blocks(c, id)
        val order = BlockOrder.widgetVariant(c, id)
        // The default order keeps the plain layout name.
        return "combined_${prayer}_${silent}${if (order == 0) "" else "_o$order"}"
    }

    /**
     * getIdentifier returns 0 when no layout has the variant name, so each block and order
     * combination needs a matching resource.
     */
    fun layout(c: Context, id: Int): Int =
        if (CalendarDesign.active(c, id) || CalendarAdditions.read(c, id).isNotEmpty()) R.layout.combined_container
        else c.resources.getIdentifier(variant(c, id), "layout", c.packageName)

    /**
     * Theme value 3 gives the fixed ARGB 0xFF49355F and every other theme gives white, the same
     * pair that bind() picks from its pastel flag.
     */
    private fun color(c: Context, id: Int) = if (Store(c).prefs.getInt("widget.$id.theme", Widgets.DEFAULT_THEME) == 3) 0xFF49355F.toInt() else Color.WHITE

    /**
     * Below API 31 this returns true without a check. From 31 it asks
     * AlarmManager.canScheduleExactAlarms.
     */
    fun exact(c: Context) = Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun bindDates(c: Context, id: Int, v: RemoteViews) {
        // w splits the width into three date cells after 38 dp of margins, using integer division:
        // width 320 gives 94.
        val data = CalendarData(c); val p = Store(c).prefs; val lang = L.code(c, id); val font = FontBook.selected(c, id); val w = (size(c, id).first - 38) / 3
        val scale = DisplayScale.widget(c, id)
        // The fixed 36 before API 31 matches heroHeight, because bind() can only set the dates row
        // height from API 31.
        val h = if (Build.VERSION.SDK_INT >= 31) Presentation.dateHeight(size(c, id).second, scale) else 36
        listOf("gregorian" to R.id.calendar_gregorian, "solar" to R.id.calendar_today, "lunar" to R.id.calendar_lunar).forEach { (kind, tv) ->
            val words = p.getBoolean(Presentation.dateKey(id, kind), true)
            val displayed = Presentation.date(data.today(), kind, words, lang, data.lunarAdjust())
            // Each date stays on one line.
            WidgetText.bind(c, v, tv, Presentation.orderedDate(displayed), font, w, h - 2, color(c, id), baseSp = 16f, minSp = 6f,
                maxLines = 1, ltr = true, scale = scale)
            // The description and click target go on the sibling "<entry name>_box" view, so
            // calendar_today maps to calendar_today_box.
            val name = c.resources.getResourceEntryName(tv); val overlay = c.resources.getIdentifier("${name}_box", "id", c.packageName)
            v.setContentDescription(overlay, L.tr(c, when(kind){"solar"->"شمسی" ;"lunar"->"قمری" ;else->"میلادی"}, lang) + " • $displayed")
            // All three dates share request code 0, and PendingIntent matching ignores extras, so
            // the data URI carrying id and kind keeps each widget's and each date's intent
            // distinct under FLAG_UPDATE_CURRENT.
            val tap = Intent(c, DateStyleReceiver::class.java).setAction("DATE_STYLE").setData(Uri.parse("mivavia://date/$id/$kind"))
                .putExtra("widget", id).putExtra("kind", kind).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            v.setOnClickPendingIntent(overlay, PendingIntent.getBroadcast(c, 0, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    fun bindClock(c: Context, id: Int, v: RemoteViews) {
        val zone = CalendarData(c).zone(); val (w, _) = size(c, id); val (prayer, silent) = blocks(c, id); val hero = heroHeight(c, id)
        v.setViewVisibility(R.id.calendar_clock_box, if (shown(c, id, "clock")) View.VISIBLE else View.GONE)
        // The zone id from CalendarData is passed to the view's setTimeZone method, and the
        // alternate calendar_clock_font view is hidden.
        v.setString(R.id.calendar_clock, "setTimeZone", zone.id); v.setViewVisibility(R.id.calendar_clock, View.VISIBLE); v.setViewVisibility(R.id.calendar_clock_font, View.GONE)
        v.setTextColor(R.id.calendar_clock, color(c, id))
        // The clock size is limited by the scaled default, the hero height and the card width.
        val digitWidth = w - 18
        // Example: width 320 gives a digitWidth of 302 and a width cap of 302 * 0.40 / 3.2 =
        // 37.75. A hero height of 33 gives 11, raised to 20, for a height cap of 15.6. The scaled
        // 50 sp is capped to 15.6, then the 16 sp floor wins and the clock is 16 sp.
        val rightEdgedClockEm = 3.2f
        val maxClockSp = minOf(digitWidth * 0.40f / rightEdgedClockEm, (hero - 22).coerceAtLeast(20) * 0.78f)
        v.setTextViewTextSize(R.id.calendar_clock, TypedValue.COMPLEX_UNIT_SP, (DisplayScale.widget(c, id) * 50f).coerceAtMost(maxClockSp).coerceAtLeast(16f))
    }

    // Updates only the clock and the hero instead of a full rebind.
    fun refreshClock(c: Context, id: Int) {
        // A fresh RemoteViews on the current layout holds only the actions set below, and
        // partiallyUpdateAppWidget merges them into the views already shown.
        val v = RemoteViews(c.packageName, layout(c, id))
        // With skipUnchanged, bindHero may return before setting anything, and then the partial
        // update carries only the clock.
        bindClock(c, id, v); bindHero(c, id, v, System.currentTimeMillis(), skipUnchanged = true)
        // A stored flash token with no prayer currently reported by AzanFlash is cleared and
        // refreshed.
        if (Store(c).prefs.contains("azan.flash.token") && AzanFlash.prayer(c) == null) {
            AzanFlash.clear(c); AzanFlash.refresh(c)
        }
        AppWidgetManager.getInstance(c.applicationContext).partiallyUpdateAppWidget(id, v)
    }

    /**
     * Holds the last hero key per widget id, in memory only, so after the process restarts the
     * first refresh always redraws the hero.
     */
    private val heroStamps = mutableMapOf<Int, String>()

    fun heroHeight(c: Context, id: Int): Int {
        val h = size(c, id).second; val (prayer, silent) = blocks(c, id)
        val scale = DisplayScale.widget(c, id)
        // Hidden dates take no space. Before API 31 they take the same fixed 36 that bindDates
        // uses.
        val dates = if (!shown(c, id, "dates")) 0 else if (Build.VERSION.SDK_INT >= 31) Presentation.dateHeight(h, scale) else 36
        // Relative weights of the upper and lower blocks next to the hero.
        val prayerUnits = if (prayer == 2) 0f else if (upper(c, id) == "prayer" && prayer == 0) .95f else .75f
        // The lower weight is 1.15 only for silent controls in block size 0, and 1 for any other
        // visible lower block.
        val silentUnits = if (silent == 2) 0f else if (controls(c, id) == "silent" && silent == 0) 1.15f else 1f
        val rows = CalendarAdditions.read(c, id).size
        // The dates, one unit per addition row, one per visible block and 9 more are subtracted.
        // For example, h 160 with dates 36, no rows and both blocks leaves 113. With weights 0.75
        // and 1.15 the hero gets 113 * 1.1 / 3.0 = 41.4, and minus 8 padding that is 33.
        val content = (h - 8 - dates - rows - (if (prayerUnits > 0f) 1 else 0) - (if (silentUnits > 0f) 1 else 0) - 1).coerceAtLeast(1)
        // The hero's weight of 1.1 is set against the two block weights plus one unit per addition
        // row, so each row both removes a dp from content and dilutes the hero's share.
        val heroShare = content * 1.1f / (1.1f + prayerUnits + silentUnits + rows)
        val padding = 4 + 4
        // The result never goes below 12 dp, however small the widget.
        return (heroShare - padding).toInt().coerceAtLeast(12)
    }

    // A due reminder wins over the Azan countdown, which wins over the day's occasion.
    @JvmOverloads
    fun bindHero(c: Context, id: Int, v: RemoteViews, now: Long = System.currentTimeMillis(), skipUnchanged: Boolean = false) {
        val data = CalendarData(c); val day = data.today(); val event = data.events(day)
        val lang = L.code(c, id); val font = FontBook.selected(c, id)
        val w = size(c, id).first - 12; val h = size(c, id).second; val (prayer, silent) = blocks(c, id); val scale = DisplayScale.widget(c, id)
        // An event counts as official when the solar year is 1405 or titles exist. Any other year
        // with no titles shows a fixed notice in place of the occasion.
        val solar = CalendarMath.solar(day); val calendarOfficial = solar.year == 1405 || event.titles.isNotEmpty()
        val occasion = when {
            !calendarOfficial -> bindHeroTranslated(c, lang, "مناسبت\u200cهای این سال هنوز اضافه نشده\u200cاند")
            // With no titles, only the holiday text or a fixed prompt is shown. With titles, the
            // holiday text, when set, comes first, then one line per title, each passed through
            // L.tr.
            event.titles.isEmpty() -> bindHeroTranslated(c, lang, if (event.holiday) "تعطیل" else "مشاهده\u0654 تقویم")
            else -> (if (event.holiday) bindHeroTranslated(c, lang, "تعطیل") + "\n" else "") + event.titles.joinToString("\n") { bindHeroTranslated(c, lang, it) }
        }
        val line = Presentation.weekday(day, lang)
        // Picks the due reminder with the earliest due value, or null when there is none.
        val reminder = Reminders(c).items().filter { it.status == "due" }.minByOrNull { it.due }
        val maxHeroHeight = heroHeight(c, id)
        val lines = (maxHeroHeight / 14).coerceIn(2, 4)
        // When the clock is shown, the occasion shares its row and gets 55% of the width, so a
        // width of 308 gives 169.
        val occasionWidth = if (shown(c, id, "clock")) w * 55 / 100 else w - 8
        val baseOccasion = if (reminder != null) bindHeroTranslated(c, lang, "یادآوری") + " • ${reminder.title}" else "$line\n$occasion"
        // The countdown is queried only when there is no reminder, which is what gives reminders
        // priority.
        val azan = if (reminder == null) AzanEngine(c).countdown(now) else null
        val displayed = if (azan != null) {
            val (moment, minutes) = azan
            // AzanPlan.names.getValue throws if the countdown's prayer has no name entry.
            Presentation.digits(minutes.toString(), lang) + " " + bindHeroTranslated(c, lang, "دقیقه تا") + " " +
                bindHeroTranslated(c, lang, AzanPlan.names.getValue(moment.prayer))
        } else baseOccasion
        val ink = if (azan != null) 0xFFEDFF39.toInt() else color(c, id)
        // The key joins every input that changes the rendered hero, including the system font
        // scale and the reminder token, so a change in any of them defeats the skip.
        val occasionKey = listOf(displayed, occasionWidth, maxHeroHeight, ink, scale,
            c.resources.configuration.fontScale, reminder?.id, reminder?.token, azan?.first?.prayer).joinToString("|")
        // Skip the write when nothing the hero shows has changed.
        if (skipUnchanged && heroStamps[id] == occasionKey) return
        // Clearing the whole map bounds its size, at the cost of one redraw for every widget on
        // its next refresh.
        if (heroStamps.size > 100) heroStamps.clear()
        // The key is stored on full binds as well, so a later refreshClock can skip a hero that
        // bind() just drew.
        heroStamps[id] = occasionKey
        v.setViewVisibility(R.id.calendar_occasion_box, View.VISIBLE)
        OccasionCredits.bind(c, v, displayed, occasionWidth, maxHeroHeight, ink, scale, azan == null)
        v.setInt(R.id.calendar_occasion_box, "setBackgroundResource", if (azan != null) R.drawable.azan_countdown_back else android.R.color.transparent)
        v.setContentDescription(R.id.calendar_occasion_box, displayed)
        // The click target follows the same precedence as the text. The calendar intent's data URI
        // carries the widget id, keeping intents with request code 0 apart across widgets.
        val intent: PendingIntent = if (reminder != null) ReminderAlertActivity.pending(c, reminder)
        else if (azan != null) PendingIntent.getActivity(c, 832, Intent(c, AzanSettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else PendingIntent.getActivity(c, 0, Intent(c, CalendarActivity::class.java)
            .setData(Uri.parse("mivavia://calendar/$id/hero"))
            .putExtra("day", day.toEpochDay()), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        v.setOnClickPendingIntent(R.id.calendar_occasion_box, intent)
    }

    private fun bindHeroTranslated(c: Context, lang: String, value: String): String =
        L.tr(c, value, lang)

    /**
     * Returns six cells in which cell 3 shows prayer 6 if it is selected in AzanPrefs and cell 5
     * shows prayer 7 if it is selected. With only 6 selected, the cells are [0, 1, 2, 6, 4, 5].
     */
    fun prayerSlots(c: Context): List<Int> {
        val selectedPrayers = AzanPrefs(c).selected
        val cell3Prayer = if (6 in selectedPrayers) 6 else 3
        val cell5Prayer = if (7 in selectedPrayers) 7 else 5
        return listOf(0, 1, 2, cell3Prayer, 4, cell5Prayer)
    }

    fun bindPrayers(c: Context, id: Int, v: RemoteViews, now: Long = System.currentTimeMillis()) {
        val data = CalendarData(c); val times = data.prayers(data.today()); val lang = L.code(c, id)
        // mode is the upper block size. A hidden upper block (2) never flashes.
        val font = FontBook.selected(c, id); val w = size(c, id).first - 12; val h = size(c, id).second; val (mode, silent) = blocks(c, id); val scale = DisplayScale.widget(c, id)
        val flashingPrayer = if (mode == 2) null else AzanFlash.prayer(c, now)
        val names = mapOf(0 to "صبح", 1 to "طلوع", 2 to "ظهر", 3 to "غروب", 4 to "مغرب", 5 to "نیمه\u200cشب", 6 to "عصر", 7 to "عشا")
        // Midnight takes a wider cell than the other prayers.
        val widthWeight = (0..5).filter { prayerShown(c, id, it) }.sumOf { if (it == 5) 1.3 else 1.0 }.toFloat().coerceAtLeast(1f)
        prayerSlots(c).forEachIndexed { i, prayer ->
            val shown = prayerShown(c, id, i)
            v.setViewVisibility(c.resources.getIdentifier("prayer_cell$i", "id", c.packageName), if (shown) View.VISIBLE else View.GONE)
            // The time is wrapped in Unicode left-to-right isolate marks so it keeps its digit
            // order inside the label.
            val displayed = L.tr(c, names.getValue(prayer), lang) + " \u2066${Presentation.time(times.minute(prayer), lang)}\u2069"
            // Example: w 308 with all six cells shown gives a weight of 6.3, so cells 0 to 4 get
            // 296 / 6.3 - 2 = 44 dp and cell 5 gets 296 / 6.3 * 1.3 - 2 = 59 dp. The wider share
            // goes to cell index 5 even when it shows prayer 7.
            val childWidth = ((w - 12) / widthWeight * (if (i == 5) 1.3f else 1f) - 2).toInt(); val childHeight = Presentation.prayerHeight(h, mode, scale, silent) - 4
            WidgetText.bind(c, v, c.resources.getIdentifier("prayer_value$i", "id", c.packageName), displayed, font, childWidth, childHeight, color(c, id), baseSp = 13f, minSp = 6.5f, scale = scale)
            // Remove the previous flash child before adding a new one.
            val flashId = c.resources.getIdentifier("prayer_flash$i", "id", c.packageName)
            // A flash child is added only for a shown cell whose prayer matches the flashing one.
            val active = flashingPrayer == prayer && shown
            v.setViewVisibility(flashId, if (active) View.VISIBLE else View.GONE)
            v.removeAllViews(flashId)
            if (active) {
                val flash = RemoteViews(c.packageName, R.layout.prayer_flash)
                WidgetText.bind(c, flash, R.id.prayer_flash_value, displayed, font, childWidth, childHeight, 0xFFEDFF39.toInt(), baseSp = 13f, minSp = 6.5f, scale = scale)
                v.addView(flashId, flash)
            }
            val overlayId = c.resources.getIdentifier("prayer_value${i}_box", "id", c.packageName)
            val extra = if (flashingPrayer == prayer) " • ${L.tr(c, "وقت نماز است", lang)}" else ""
            v.setContentDescription(overlayId, displayed + extra)
        }
    }

    /**
     * Each extra row is set to "none" when its block is hidden or its content is drawn elsewhere:
     * prayers by bindPrayers, and silent or timer controls by the widget_rows and combined_timers
     * views in bind().
     */
    fun bindExtras(c: Context, id: Int, v: RemoteViews) {
        val (prayer, silent) = blocks(c, id); val color = color(c, id)
        CalendarRows.bind(c, id, v, R.id.combined_upper_extra, if (prayer == 2 || upper(c, id) == "prayer") "none" else upper(c, id), color)
        CalendarRows.bind(c, id, v, R.id.combined_lower_extra, if (silent == 2 || controls(c, id) in listOf("silent", "timer")) "none" else controls(c, id), color)
    }

    /**
     * Full render of one widget. The pastel flag picks the ink directly, and calls such as
     * bindClock and bindHero still use the theme lookup in color().
     */
    fun bind(c: Context, id: Int, v: RemoteViews, pastel: Boolean) {
        val data = CalendarData(c); val today = data.today(); val event = data.events(today); val lang = L.code(c, id)
        val font = FontBook.selected(c, id); val w = size(c, id).first - 12; val h = size(c, id).second; val (prayer, silent) = blocks(c, id)
        val color = if (pastel) 0xFF49355F.toInt() else Color.WHITE
        val scale = DisplayScale.widget(c, id)
        // Only from API 31 can RemoteViews set the dates row height. Older versions keep the
        // layout's height, and the code assumes 36 dp elsewhere.
        if (Build.VERSION.SDK_INT >= 31) v.setViewLayoutHeight(R.id.calendar_dates, Presentation.dateHeight(h, scale).toFloat(), TypedValue.COMPLEX_UNIT_DIP)
        v.setViewVisibility(R.id.calendar_reminder_box, View.GONE)
        v.setViewVisibility(R.id.calendar_dates, if (shown(c, id, "dates")) View.VISIBLE else View.GONE)
        val clockVisible = shown(c, id, "clock"); val hero = shown(c, id, "occasion")
        v.setViewVisibility(R.id.calendar_hero, if (clockVisible || hero) View.VISIBLE else View.GONE)
        val prayersVisible = prayer != 2 && upper(c, id) == "prayer"
        val rowsVisible = controls(c, id) == "silent" && silent != 2
        val timersVisible = controls(c, id) == "timer" && silent != 2
        v.setViewVisibility(R.id.calendar_prayers, if (prayersVisible) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.widget_rows, if (rowsVisible) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.combined_timers, if (timersVisible) View.VISIBLE else View.GONE)
        // The timer container is emptied on every bind, so repeated binds do not stack timer
        // cells.
        v.removeAllViews(R.id.combined_timers)
        if (timersVisible) CountdownWidget.bindCells(c, id, v, R.id.combined_timers, color, true)
        // The settings overlay is shown only when the dates are hidden.
        v.setViewVisibility(R.id.combined_edit_overlay, if (shown(c, id, "dates")) View.GONE else View.VISIBLE)
        v.setImageViewResource(R.id.combined_edit_overlay, if (pastel) R.drawable.ic_settings_pastel else R.drawable.ic_settings_white)
        // Using the widget id as the request code keeps each widget's editor intent distinct,
        // since the id extra alone does not.
        v.setOnClickPendingIntent(R.id.combined_edit_overlay, PendingIntent.getActivity(c, id,
            Intent(c, CombinedEditorActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        bindDates(c, id, v); bindClock(c, id, v)
        v.setViewVisibility(R.id.calendar_place_box, View.VISIBLE)
        // The place name gets 42% of the width, a 22 dp height and a 14 sp base size.
        bindText(c, v, font, color, id, lang, R.id.calendar_place, data.place().name, (w * .42).toInt(), 22, 14f)
        v.setContentDescription(R.id.calendar_place_box, bindTranslated(c, lang, "اوقات شرعی") + " • ${data.place().name}")
        // With a calendar design active, prayers are bound only when the upper block shows them.
        if (!CalendarDesign.active(c, id) || upper(c, id) == "prayer") bindPrayers(c, id, v)
        bindExtras(c, id, v); CalendarAdditions.bind(c, id, v, color)
        bindHero(c, id, v)
        // A session counts as running only while store.remaining reports time left. The !! on the
        // next line relies on that check.
        val store = Store(c); val session = store.session(); val running = session != null && store.remaining(session) > 0
        val silentText = if (running) "${session!!.title} • سایلنت فعال؛ سه ضربه روی همان زمان برای پایان" else "سه ضربه برای شروع یا پایان سایلنت"
        bindText(c, v, font, color, id, lang, R.id.calendar_silent, silentText, w, 14, 10f)
        // Every target shares request code 0, but the data URI includes both id and target, so the
        // three click intents stay distinct.
        fun open(target: Int, day: LocalDate = today) {
            val intent = Intent(c, CalendarActivity::class.java).setData(Uri.parse("mivavia://calendar/$id/$target")).putExtra("day", day.toEpochDay())
            v.setOnClickPendingIntent(target, PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        open(R.id.calendar_hero); open(R.id.calendar_place_box); open(R.id.calendar_clock_box)
        // apply writes asynchronously. It records the rendered epoch day and the time of this full
        // bind before CalendarRefresh.schedule runs.
        store.prefs.edit().putLong("widget.$id.renderedDay", today.toEpochDay()).putLong("widget.$id.lastFull", System.currentTimeMillis()).apply()
        CalendarRefresh.schedule(c)
    }

    private fun bindTranslated(c: Context, lang: String, value: String): String =
        L.tr(c, value, lang)

    /**
     * The value passes through bindTranslated before layout, with size as the base sp and a 9 sp
     * minimum.
     */
    private fun bindText(c: Context, v: RemoteViews, font: String, color: Int, id: Int, lang: String, target: Int, value: String, w: Int, h: Int, size: Float, lines: Int = 1, ltr: Boolean = false) {
        WidgetText.bind(c, v, target, bindTranslated(c, lang, value), font, w, h, color, size, minSp = 9f, maxLines = lines, ltr = ltr, scale = DisplayScale.widget(c, id))
    }
}
