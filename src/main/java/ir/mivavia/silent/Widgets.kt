/*
 * Builds the RemoteViews for the app's six home-screen widget providers and pushes them through
 * AppWidgetManager. A widget id is resolved by type() to an index into the parallel lists types,
 * counts and layouts, and index 5 (CombinedWidget) draws its layout and extra content from
 * CombinedContent and CalendarAdditions. render produces the full view: each slot's number or
 * icon, label, countdown chronometer and tap broadcast, plus the settings button. stages,
 * updateTap and showActivation send partial updates that show tap progress and the activation
 * result. A failed activation is stored under widget.$id.failedSlot and redrawn by each full
 * render through bindFailure while an "error" pref exists.
 */
package ir.mivavia.silent

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

object Widgets {

    /**
     * A provider's position here is its widget type everywhere else, so it must stay aligned with
     * names, counts and layouts; code checks index 5 directly to mean the combined widget.
     */
    val types = listOf(
        SingleWidget::class.java, DoubleWidget::class.java, FourWidget::class.java,
        SquareWidget::class.java, EightWidget::class.java, CombinedWidget::class.java
    )

    val names = listOf(
        "تکی افقی • یک ردیف", "دوتایی افقی • یک ردیف", "چهارتایی افقی • یک ردیف",
        "دو ردیفه • چهار گزینه", "دو ردیفه • هشت گزینه", "ویجت تقویم"
    )

    val themes = listOf("شیشه\u200cای آبی", "شیشه\u200cای سبز", "شیشه\u200cای دودی", "یاسی پاستلی • گرادیان بنفش")

    /**
     * Slot count per type, parallel to types; for example type 4 (EightWidget) renders slots 0 to
     * 7.
     */
    private val counts = listOf(1, 2, 4, 4, 8, 4)

    private val layouts = intArrayOf(
        R.layout.widget_single, R.layout.widget_double, R.layout.widget_four,
        R.layout.widget_square, R.layout.widget_eight, R.layout.widget_combined
    )

    const val DEFAULT_THEME = 3

    /**
     * The per-widget theme wins, then the app-wide "theme" pref, then DEFAULT_THEME; clamping
     * keeps it a valid index into the four-entry drawable arrays in render, so a stored 7 becomes
     * 3.
     */
    private fun theme(store: Store, id: Int) =
        store.prefs.getInt("widget.$id.theme", store.prefs.getInt("theme", DEFAULT_THEME))
            .coerceIn(0, themes.lastIndex)

    /**
     * stage is the tap stage 0 to 3, choosing the plain, first, second or active background; any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    private fun cell(pastel: Boolean, stage: Int) = if (pastel)
        intArrayOf(R.drawable.pastel_cell, R.drawable.pastel_first, R.drawable.pastel_second, R.drawable.pastel_active)[stage]
    else
        intArrayOf(R.drawable.glass_cell, R.drawable.glass_first, R.drawable.glass_second, R.drawable.glass_active)[stage]

    /**
     * Returns -1 for an id AppWidgetManager doesn't know, for a provider from another package,
     * and, via indexOfFirst, for a provider class missing from types; callers test type < 0 before
     * indexing.
     */
    fun type(context: Context, id: Int): Int {
        val info = AppWidgetManager.getInstance(context.applicationContext).getAppWidgetInfo(id) ?: return -1
        if (info.provider.packageName != context.packageName) return -1
        return types.indexOfFirst { it.name == info.provider.className }
    }

    /**
     * Only the combined type asks CombinedContent; every other type, including -1, accepts the tap
     * because it differs from 5.
     */
    fun acceptSilentTap(context: Context, id: Int) =
        type(context, id) != 5 || CombinedContent.silentEnabled(context, id)

    /**
     * Unknown ids give 0, so a range check like slot in 0 until count rejects every slot.
     */
    fun count(context: Context, id: Int): Int {
        val type = type(context, id)
        return if (type in counts.indices) counts[type] else 0
    }

    /**
     * Each widget is updated inside its own try, so one failure is recorded in Diagnostics and the
     * remaining ids still update.
     */
    fun updateAll(context: Context) {
        CustomWidgets.updateAll(context)
        CountdownWidget.updateAll(context)
        val manager = AppWidgetManager.getInstance(context.applicationContext)
        types.forEach { type ->
            manager.getAppWidgetIds(ComponentName(context, type)).forEach {
                try { update(context, it) }
                catch (e: Exception) { Diagnostics.record(context, "ویجت $it", e) }
            }
        }
    }

    fun update(context: Context, id: Int) {
        val type = type(context, id)
        if (type < 0) return
        AppWidgetManager.getInstance(context.applicationContext).updateAppWidget(id, render(context, id, type))
        NewsTickerClock.schedule(context)
    }

    /**
     * type defaults to 5; counts[type] and layouts[type] need 0 to 5, so a caller must pass an
     * already checked type.
     */
    fun render(context: Context, id: Int, type: Int = 5): RemoteViews {
        if (type == 5) CombinedContent.defaults(context, id)
        val store = Store(context)
        val views = RemoteViews(context.packageName, if (type == 5) CombinedContent.layout(context, id) else layouts[type])
        if (type == 5) CalendarAdditions.prepare(context, id, views)
        val theme = theme(store, id)
        val pastel = theme == 3
        views.setImageViewResource(R.id.widget_back, intArrayOf(R.drawable.widget_glass, R.drawable.widget_green, R.drawable.widget_smoke, R.drawable.widget_lavender)[theme])
        // The opacity percent (default 80) is clamped to 30..95 and scaled to 0..255 with integer
        // division: 80 gives 80*255/100 = 204.
        views.setInt(R.id.widget_back, "setImageAlpha", store.prefs.getInt("widget.$id.opacity", 80).coerceIn(30, 95) * 255 / 100)
        val s = store.session()
        // A stored session counts as running only while its remaining time is positive.
        val running = s != null && store.remaining(s) > 0L
        val bases = store.widgetBasePresets(id, counts[type])
        // A calendar design without silent controls shows no preset slots
        if (type != 5 || !CalendarDesign.active(context, id) || CombinedContent.controls(context, id) == "silent") {
            // Inside this loop, a slot is active when its preset is not a stop preset, a session
            // is running and the session's preset id matches; a stop preset is never drawn as
            // active.
            store.widgetPresets(id, counts[type]).forEachIndexed { slot, preset ->
                val active = !preset.isStop && running && s?.presetId == preset.id

                slotText(context, id, views, slotId(context, slot, "number"), Presentation.digits(WidgetDuration.number(preset, store.widgetSlot(id, slot, bases[slot]).hoursFormat), L.code(context, id)), 30, 28f)
                val icon = WidgetDuration.iconKey(preset, store.widgetSlot(id, slot, bases[slot]).icon)
                // An unknown icon key yields 0, which means no icon, and the slot falls back to
                // showing its number.
                val iconRes = when (icon) {
                    "bed" -> if (pastel) R.drawable.widget_icon_bed_pastel else R.drawable.widget_icon_bed
                    "moon" -> if (pastel) R.drawable.widget_icon_moon_pastel else R.drawable.widget_icon_moon
                    "coffee" -> if (pastel) R.drawable.widget_icon_coffee_pastel else R.drawable.widget_icon_coffee
                    "book" -> if (pastel) R.drawable.widget_icon_book_pastel else R.drawable.widget_icon_book
                    "work" -> if (pastel) R.drawable.widget_icon_work_pastel else R.drawable.widget_icon_work
                    "bell" -> if (pastel) R.drawable.widget_icon_bell_pastel else R.drawable.widget_icon_bell
                    "star" -> if (pastel) R.drawable.widget_icon_star_pastel else R.drawable.widget_icon_star
                    "graduation" -> if (pastel) R.drawable.widget_icon_graduation_pastel else R.drawable.widget_icon_graduation
                    "prayer" -> if (pastel) R.drawable.widget_icon_prayer_pastel else R.drawable.widget_icon_prayer
                    "worship" -> if (pastel) R.drawable.widget_icon_worship_pastel else R.drawable.widget_icon_worship
                    "stop" -> if (pastel) R.drawable.widget_icon_stop_pastel else R.drawable.widget_icon_stop
                    else -> 0
                }
                val tint = if (pastel) 0xFF49355F.toInt() else Color.WHITE
                listOf("number", "label", "clock", "dots").forEach { views.setTextColor(slotId(context, slot, it), tint) }
                // The slot shows exactly one of three views: the icon when iconRes is nonzero,
                // otherwise the plain number view when bitmapText is false, otherwise the
                // number$slot_font view.
                views.setViewVisibility(slotId(context, slot, "number"), if (iconRes == 0 && !bitmapText(context, id)) View.VISIBLE else View.GONE)
                views.setViewVisibility(context.resources.getIdentifier("number$slot" + "_font", "id", context.packageName), if (iconRes == 0 && bitmapText(context, id)) View.VISIBLE else View.GONE)
                views.setViewVisibility(slotId(context, slot, "icon"), if (iconRes == 0) View.GONE else View.VISIBLE)
                if (iconRes != 0) views.setImageViewResource(slotId(context, slot, "icon"), iconRes)
                val config = store.widgetSlot(id, slot, bases[slot])
                slotText(context, id, views, slotId(context, slot, "label"), L.tr(context, WidgetDuration.label(preset, config.hoursFormat, config.icon), L.code(context, id)), 18, 12f)
                // Hides the label and its _font companion while the countdown takes their place;
                // the next visibility call sets the plain label again, also hiding it for bitmap
                // text.
                if (active) {
                    views.setViewVisibility(slotId(context, slot, "label"), View.GONE)
                    views.setViewVisibility(context.resources.getIdentifier("label$slot" + "_font", "id", context.packageName), View.GONE)
                }
                views.setViewVisibility(slotId(context, slot, "label"), if (active || bitmapText(context, id)) View.GONE else View.VISIBLE)
                views.setViewVisibility(slotId(context, slot, "clock"), if (active) View.VISIBLE else View.GONE)
                // The base is now plus the remaining time, so the countdown reaches zero when the
                // session ends; it ticks only for the active slot, and with no session the base is
                // simply now.
                views.setChronometer(slotId(context, slot, "clock"), SystemClock.elapsedRealtime() + (if (s != null) store.remaining(s) else 0L), null, active)
                views.setChronometerCountDown(slotId(context, slot, "clock"), true)

                // The data URI carries id and slot because extras don't make intents distinct;
                // with request code 0 and FLAG_UPDATE_CURRENT, slots would otherwise share one
                // PendingIntent and overwrite each other's extras.
                val intent = Intent(context, ActionReceiver::class.java).setAction("TAP").addFlags(Intent.FLAG_RECEIVER_FOREGROUND).setData(Uri.parse("mivavia://widget/v3/$id/$slot")).putExtra("widget", id).putExtra("slot", slot)
                views.setOnClickPendingIntent(slotId(context, slot, "tap"), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
        }
        // Uses the same condition as the slot loop, so tap stages are only drawn where slots were
        // bound.
        if (type != 5 || !CalendarDesign.active(context, id) || CombinedContent.controls(context, id) == "silent") stages(context, id, views, store, counts[type])
        views.setImageViewResource(R.id.widget_settings, if (pastel) R.drawable.ic_settings_pastel else R.drawable.ic_settings_white)
        // Per-widget data URI keeps each widget's settings PendingIntent separate for the same
        // reason as the slot taps.
        val settings = (if (type == 5) Intent(context, CombinedEditorActivity::class.java) else Intent(context, WidgetConfigActivity::class.java)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).setData(Uri.parse("mivavia://configure/$id"))
        views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        if (type == 5) CombinedContent.bind(context, id, views, pastel)
        val failed = store.prefs.getInt("widget.$id.failedSlot", -1)
        // The stored slot is redrawn as failed only while it is in range for this type and the
        // shared "error" pref still exists.
        if (failed in 0 until counts[type] && store.prefs.contains("error")) bindFailure(context, id, failed, views)
        return views
    }

    /**
     * Sends only the tap-stage changes; a combined widget with a silent-mode calendar addition
     * gets a full update instead.
     */
    fun updateTap(context: Context, id: Int) {
        val type = type(context, id)
        if (type < 0) return
        if (type == 5 && CalendarAdditions.read(context, id).any { it.mode == "silent" }) { update(context, id); return }
        val views = RemoteViews(context.packageName, if (type == 5) CombinedContent.layout(context, id) else layouts[type])
        stages(context, id, views, Store(context), counts[type])
        AppWidgetManager.getInstance(context.applicationContext).partiallyUpdateAppWidget(id, views)
    }

    fun showActivation(context: Context, id: Int, slot: Int, failed: Boolean) {
        val type = type(context, id)
        if (type < 0 || slot !in 0 until counts[type]) return
        // commit writes synchronously, so a render right after this call already sees the stored
        // or cleared failed slot.
        if (failed) Store(context).prefs.edit().putInt("widget.$id.failedSlot", slot).commit() else Store(context).prefs.edit().remove("widget.$id.failedSlot").commit()
        val views = RemoteViews(context.packageName, if (type == 5) CombinedContent.layout(context, id) else layouts[type])
        views.setTextViewText(slotId(context, slot, "dots"), if (failed) "○ ○ ○" else "● ● ●")
        val stop = Store(context).widgetPresets(id, counts[type])[slot].isStop
        slotText(context, id, views, slotId(context, slot, "label"), L.tr(context, if (failed) "خطا؛ داخل اپ" else if (stop) "در حال پایان…" else "در حال اجرا…", L.code(context, id)), 18, 12f)
        views.setViewVisibility(slotId(context, slot, "label"), if (!bitmapText(context, id)) View.VISIBLE else View.GONE)
        views.setViewVisibility(slotId(context, slot, "clock"), View.GONE)
        val pastel = theme(Store(context), id) == 3
        // Success shows the stage 2 cell background, and failure shows the theme's error
        // background.
        views.setInt(slotId(context, slot, "slot"), "setBackgroundResource", if (failed) { if (pastel) R.drawable.pastel_error else R.drawable.glass_error } else cell(pastel, 2))
        views.setContentDescription(slotId(context, slot, "tap"), if (failed) "فعال\u200cسازی ناموفق؛ گزارش وضعیت داخل تنظیمات اپ" else if (stop) "سه ضربه ثبت شد؛ در حال پایان سایلنت" else "سه ضربه ثبت شد؛ در حال فعال\u200cسازی")
        if (failed) bindFailure(context, id, slot, views)
        AppWidgetManager.getInstance(context.applicationContext).partiallyUpdateAppWidget(id, views)
    }

    private fun slotId(context: Context, slot: Int, prefix: String) =
        context.resources.getIdentifier("$prefix$slot", "id", context.packageName)

    /**
     * For the combined type or a negative id, the cell width is total width divided by the slot
     * count (4 for negative ids) minus 4, then split 32/68 between number and label: width 400
     * with 4 slots gives 96, so 30 for the number and 65 for the label.
     */
    private fun slotText(c: Context, id: Int, v: RemoteViews, target: Int, text: String, height: Int, size: Float) {
        val full = CombinedContent.size(c, id)
        val combined = id < 0 || type(c, id) == 5
        val width = full.first / (if (id < 0) 4 else count(c, id).coerceAtLeast(1)) - if (combined) 4 else 0
        val isNumber = c.resources.getResourceEntryName(target).startsWith("number")
        // Combined cells take their height from Presentation.silentHeight minus 4; labels use 80%
        // of it, while other widgets use the height argument.
        val baseHeight = Presentation.silentHeight(full.second, CombinedContent.blocks(c, id).second, DisplayScale.widget(c, id), CombinedContent.blocks(c, id).first) - 4
        val textWidth = if (combined) (width * if (isNumber) 0.32f else 0.68f).toInt() else width
        // In combined cells one specific translated label is swapped for a shorter translated
        // text.
        val drawText = if (combined && text == L.tr(c, "پایان سایلنت", L.code(c, id))) L.tr(c, "پایان", L.code(c, id)) else text
        val textHeight = if (combined) (if (isNumber) baseHeight else (baseHeight * .80f).toInt()) else height
        WidgetText.bind(c, v, target, drawText, FontBook.selected(c, id), textWidth, textHeight, if (theme(Store(c), id) == 3) 0xFF49355F.toInt() else Color.WHITE, if (combined && !isNumber) 15f else size, if (isNumber) 11f else 9f, scale = DisplayScale.widget(c, id))
    }

    /**
     * Text is drawn as a bitmap whenever a non-system font is selected or the display scale is not
     * exactly 1.
     */
    private fun bitmapText(c: Context, id: Int) = FontBook.selected(c, id) != "system" || DisplayScale.widget(c, id) != 1f

    private fun bindFailure(c: Context, id: Int, slot: Int, views: RemoteViews) {
        val notice = Store(c).prefs.getString("error", "") ?: ""
        // The label depends on which code substring appears in the stored error notice; an empty
        // notice falls through to the generic text.
        val label = when {
            notice.contains("P01") -> "اجازه\u0654 مزاحم نشوید"
            notice.contains("P02") -> "اجازه\u0654 هشدارها"
            else -> "رفع خطا؛ لمس کنید"
        }
        slotText(c, id, views, slotId(c, slot, "label"), L.tr(c, label, L.code(c, id)), 18, 12f)
        views.setViewVisibility(slotId(c, slot, "clock"), View.GONE)
        views.setTextViewText(slotId(c, slot, "dots"), "○ ○ ○")
        views.setInt(slotId(c, slot, "slot"), "setBackgroundResource", if (theme(Store(c), id) == 3) R.drawable.pastel_error else R.drawable.glass_error)
        views.setContentDescription(slotId(c, slot, "tap"), "$notice؛ ${L.tr(c, "برای رفع خطا لمس کنید")}")
        // Replaces the slot's TAP broadcast with an activity intent carrying the failed widget id,
        // so tapping a failed slot opens MainActivity instead of counting taps.
        val open = Intent(c, MainActivity::class.java).setData(Uri.parse("asa://silent/error/$id/$slot")).putExtra("showSilentError", true).putExtra("failedWidget", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        views.setOnClickPendingIntent(slotId(c, slot, "tap"), PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * Partial counterpart of the slot loop in render, redrawing dots, label, background and
     * accessibility text for each slot.
     */
    private fun stages(context: Context, id: Int, views: RemoteViews, store: Store, count: Int) {
        val s = store.session()
        val running = s != null && store.remaining(s) > 0L
        val bases = store.widgetBasePresets(id, count)
        store.widgetPresets(id, count).forEachIndexed { slot, preset ->
            val active = !preset.isStop && running && s?.presetId == preset.id
            // The key includes the preset id, so a stored tap count only applies while that slot
            // holds the same preset.
            val key = "widget:$id:$slot:${preset.id}"
            // A stored count above zero wins; otherwise an active slot shows 3 and an idle one 0,
            // and a count above 3 would overflow the four-entry dots array.
            val tap = store.tapCount(key).takeIf { it > 0 } ?: if (active) 3 else 0
            views.setTextViewText(slotId(context, slot, "dots"), arrayOf("○ ○ ○", "● ○ ○", "● ● ○", "● ● ●")[tap])
            val config = store.widgetSlot(id, slot, bases[slot])
            slotText(context, id, views, slotId(context, slot, "label"), L.tr(context, WidgetDuration.label(preset, config.hoursFormat, config.icon), L.code(context, id)), 18, 12f)
            if (active) {
                views.setViewVisibility(slotId(context, slot, "label"), View.GONE)
                views.setViewVisibility(context.resources.getIdentifier("label$slot" + "_font", "id", context.packageName), View.GONE)
            }
            views.setInt(slotId(context, slot, "slot"), "setBackgroundResource", cell(theme(store, id) == 3, tap))
            // Tap progress takes priority over the active and stop descriptions, so a
            // half-finished triple tap is announced even on the active slot.
            views.setContentDescription(slotId(context, slot, "tap"), L.tr(context, preset.caption + "؛ " + when {
                tap == 1 -> "یک ضربه ثبت شد؛ دو ضربه دیگر"
                tap == 2 -> "دو ضربه ثبت شد؛ یک ضربه دیگر"
                active -> "فعال"
                preset.isStop -> "سه ضربه برای پایان سایلنت آسا"
                else -> "سه ضربه برای فعال\u200cسازی"
            }, L.code(context, id)))
        }
    }
}
