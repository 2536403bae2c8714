/*
 * Fills one container in a home-screen widget with a row chosen by a mode string. "none" hides the
 * container, while "upcoming" and "timer" hand the work to other binders. "news", "silent" and
 * "prayer" each build child RemoteViews cells and append them. Any other mode leaves the container
 * empty but visible. Each cell's PendingIntent carries data that includes the widget id, and also
 * the slot for silent cells.
 */
package ir.mivavia.silent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

object CalendarRows {
    fun bind(c: Context, id: Int, v: RemoteViews, target: Int, mode: String, color: Int) {
        // The container is cleared first, so repeated binds replace the cells instead of stacking
        // them.
        v.removeAllViews(target)
        v.setViewVisibility(target, if (mode == "none") View.GONE else View.VISIBLE)
        when (mode) {
            "upcoming" -> { UpcomingUi.bind(c, id, v, target, color); return }
            "timer" -> { CountdownWidget.bindCells(c, id, v, target, color, true); return }
        }
        when {
            mode == "news" -> {
                val headlines = NewsData.read(c)
                // Headlines are joined with bullets; when the result is blank, a translated
                // placeholder is shown instead.
                val text = headlines.joinToString(" • ") { it.title }.ifBlank { L.tr(c, "برای دریافت خبرها لمس کنید") }
                val cell = RemoteViews(c.packageName, WidgetPages.newsLayout(c, text))
                cell.setViewVisibility(R.id.custom_label_shell, View.GONE)
                val size = CombinedContent.size(c, id)
                WidgetPages.bindNews(c, cell, size.first - 16, 24, color, 14f)
                cell.setOnClickPendingIntent(R.id.custom_cell, PendingIntent.getActivity(
                    c, 0, Intent(c, ToolsActivity::class.java).putExtra("tool", "news")
                        .setData(Uri.parse("asa://calendar/news/$id")),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                v.addView(target, cell)
            }
            mode == "silent" -> {
                val store = Store(c)
                val session = store.session()
                store.widgetPresets(id, 4).forEachIndexed { slot, preset ->
                    val cell = RemoteViews(c.packageName, R.layout.countdown_combined_cell)
                    // A preset counts as active only if the running session uses it and time
                    // remains.
                    val active = session?.presetId == preset.id && store.remaining(session) > 0L
                    cell.setTextViewText(R.id.countdown_title, L.tr(c, preset.title))
                    cell.setTextViewText(R.id.countdown_value, Presentation.digits(
                        WidgetDuration.hoursText(preset.minutes), L.code(c, id)))
                    // The tap counter for this widget, slot and preset sets the dots: 1 or 2 fill
                    // that many, and any other count shows all empty. An active preset shows the
                    // stop text instead.
                    val stage = store.tapCount("widget:$id:$slot:${preset.id}")
                    cell.setTextViewText(R.id.countdown_stage, when {
                        active -> L.tr(c, "سه ضربه برای توقف")
                        stage == 1 -> "● ○ ○"
                        stage == 2 -> "● ● ○"
                        else -> "○ ○ ○"
                    })
                    listOf(R.id.countdown_title, R.id.countdown_value, R.id.countdown_live, R.id.countdown_stage)
                        .forEach { cell.setTextColor(it, color) }
                    cell.setViewVisibility(R.id.countdown_live, if (active) View.VISIBLE else View.GONE)
                    cell.setViewVisibility(R.id.countdown_value, if (active) View.GONE else View.VISIBLE)
                    // The chronometer base is now plus the remaining time, counting down to zero
                    // as the session ends; active already implies that session is non-null.
                    if (active) {
                        cell.setChronometer(R.id.countdown_live, SystemClock.elapsedRealtime() +
                            store.remaining(session!!), null, true)
                        cell.setChronometerCountDown(R.id.countdown_live, true)
                    }
                    cell.setViewVisibility(R.id.countdown_divider, View.GONE)
                    cell.setOnClickPendingIntent(R.id.countdown_cell, PendingIntent.getBroadcast(c, 0,
                        Intent(c, ActionReceiver::class.java).setAction("TAP")
                            .setData(Uri.parse("asa://calendar/silent/$id/$slot"))
                            .putExtra("widget", id).putExtra("slot", slot),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    v.addView(target, cell)
                }
            }
            mode == "prayer" -> {
                val times = CalendarData(c).prayers(CalendarData(c).today())
                val names = mapOf(
                    0 to "صبح", 1 to "طلوع", 2 to "ظهر", 3 to "غروب",
                    4 to "مغرب", 5 to "نیمه\u200cشب", 6 to "عصر", 7 to "عشا")
                CombinedContent.prayerSlots(c).forEachIndexed { index, key ->
                    if (!CombinedContent.prayerShown(c, id, index)) return@forEachIndexed
                    val cell = RemoteViews(c.packageName, R.layout.custom_cell)
                    cell.setViewVisibility(R.id.custom_label_shell, View.GONE)
                    val text = L.tr(c, names.getValue(key)) + " " +
                        Presentation.time(times.minute(key), L.code(c, id))
                    // Only indices 0 to 5 are counted, with a floor of 1 to avoid dividing by
                    // zero. With a width of 320 and 3 shown, each cell gets (320-20)/3 = 100.
                    val count = (0..5).count { CombinedContent.prayerShown(c, id, it) }.coerceAtLeast(1)
                    WidgetText.bind(c, cell, R.id.custom_content, text, FontBook.selected(c, id),
                        ((CombinedContent.size(c, id).first - 20) / count), 32, color, 13f, 6f, 1,
                        scale = DisplayScale.widget(c, id))
                    val flash = AzanFlash.prayer(c)
                    // When AzanFlash reports this slot's key, the plain text is swapped for a
                    // flipper holding the flash layout.
                    if (flash == key) {
                        cell.setViewVisibility(R.id.custom_content, View.GONE)
                        cell.setViewVisibility(R.id.custom_content_font, View.GONE)
                        cell.setViewVisibility(R.id.custom_flipper, View.VISIBLE)
                        val flashCell = RemoteViews(c.packageName, R.layout.prayer_flash)
                        flashCell.setTextViewText(R.id.prayer_flash_value, text)
                        flashCell.setTextColor(R.id.prayer_flash_value, -0x1200c7)
                        cell.addView(R.id.custom_flipper, flashCell)
                    }
                    // All prayer cells share request code 832 and an identical intent, so they
                    // resolve to one PendingIntent.
                    cell.setOnClickPendingIntent(R.id.custom_cell, PendingIntent.getActivity(
                        c, 832, Intent(c, AzanSettingsActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    v.addView(target, cell)
                }
            }
        }
    }
}
