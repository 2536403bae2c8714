/*
 * Keeps one repeating alarm that wakes NewsTickerReceiver on 15-second wall-clock boundaries, but
 * only while some widget shows news and NewsData has items. widgets gathers the qualifying widget
 * ids, schedule sets or cancels the alarm, and refresh redraws those widgets and then calls
 * schedule, so each tick books the next.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

/** News animation clock. It stops when no widget shows news or there is no news to show. */
object NewsTickerClock {
    const val PERIOD = 15_000L
    const val ACTION = "ir.mivavia.silent.NEWS_TICK"

    /**
     * Below API 31 exact alarms need no grant; from 31 on, canScheduleExactAlarms decides.
     */
    fun exact(c: Context) = Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun widgets(c: Context): List<Int> {
        val m = AppWidgetManager.getInstance(c)
        val main = m.getAppWidgetIds(ComponentName(c, CombinedWidget::class.java)).filter {
            // A blocks component equal to 2 disqualifies that area even when it is set to news.
            val upperShowsNews = CombinedContent.upper(c, it) == "news" && CombinedContent.blocks(c,it).first != 2
            val controlsShowNews = CombinedContent.controls(c, it) == "news" && CombinedContent.blocks(c,it).second != 2
            upperShowsNews || controlsShowNews || CalendarAdditions.read(c, it).any { item -> item.mode == "news" }
        }
        val custom = CustomWidgets.providers.flatMap { m.getAppWidgetIds(ComponentName(c, it)).toList() }
            .filter { id -> CustomWidgets.selected(CustomWidgets.read(c, id)).contains("news") }
        // distinct drops an id that appears in both lists, so it is not redrawn twice.
        return (main + custom).distinct()
    }

    /**
     * Fixed request code and intent yield the same PendingIntent each call, so set replaces the
     * previous alarm and cancel removes it.
     */
    private fun pending(c: Context) = PendingIntent.getBroadcast(c, 742,
        Intent(c, NewsTickerReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Schedules the next tick on the next wall-clock 15s boundary, or cancels it when nothing shows news. */
    fun schedule(c: Context) {
        val alarm = c.getSystemService(AlarmManager::class.java)
        val pending = pending(c)
        if (widgets(c).isEmpty() || NewsData.read(c).isEmpty()) { alarm.cancel(pending); return }
        // At 1_000_007_500 ms: /15000 = 66667, +1 = 66668, ×15000 = 1_000_020_000, the next
        // boundary strictly after now.
        val next = (System.currentTimeMillis() / PERIOD + 1) * PERIOD
        try {
            if (exact(c)) alarm.setExact(AlarmManager.RTC, next, pending) else alarm.set(AlarmManager.RTC, next, pending)
        } catch (_: SecurityException) { alarm.set(AlarmManager.RTC, next, pending) }
    }

    fun refresh(c: Context) {
        // Redrawing is skipped while the screen is off, but schedule still runs, so the chain
        // continues.
        if (c.getSystemService(PowerManager::class.java).isInteractive) widgets(c).forEach {
            try {
                if (CustomWidgets.valid(c, it)) CustomWidgets.update(c, it)
                else Widgets.update(c, it)
            } catch (error: Exception) { Diagnostics.record(c,"گردش خبر",error) } }
        schedule(c)
    }
}
