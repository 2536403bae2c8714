/*
 * Keeps a time-limited flash highlight of the current prayer on the combined home-screen widget.
 * start() stores the token, the prayer and a one-minute window from the adhan time in preferences,
 * then sets an exact alarm whose broadcast reaches finish(). finish() clears the state only if the
 * token and end still match and the end has passed. playing() stretches the window to the active
 * alert's end, stop() ends it early, prayer() reports which prayer is flashing now, and refresh()
 * pushes each change to the widgets.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

object AzanFlash {
    private fun alarms(c: Context) = c.applicationContext.getSystemService(AlarmManager::class.java)
    /**
     * A fixed request code keeps one flash alarm at a time: a new one replaces the previous
     * extras. clear() can cancel it with default extras because PendingIntent matching ignores
     * extras.
     */
    private fun pending(c: Context, token: String = "", end: Long = 0L): PendingIntent = PendingIntent.getBroadcast(c, 835,
        Intent(c, AzanReceiver::class.java).setAction("AZAN_FLASH_END").putExtra("token", token).putExtra("end", end),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun prayer(c: Context, now: Long = System.currentTimeMillis()): Int? {
        return AzanPrefs(c).let { s ->
            if (!s.enabled || !s.blink || !CombinedContent.exact(c)) return null
            val value = s.p.getInt("azan.flash.prayer", -1)
            // The window is half-open: with start 1000 and end 61000, a now of 61000 already
            // returns null.
            value.takeIf { value in s.selected && now in s.p.getLong("azan.flash.start", 0L) until
                s.p.getLong("azan.flash.end", 0L) }
        }
    }

    fun start(c: Context, token: String, prayer: Int, at: Long, now: Long) {
        val s = AzanPrefs(c)
        // A start only counts within the first minute after the adhan. For an adhan at 10:00:00, a
        // call before 10:00:00 or at 10:01:00 or later does nothing.
        if (!s.enabled || !s.blink || !CombinedContent.exact(c) || at > now || now >= at + 60_000L) return
        val end = at + 60_000L
        try {
            alarms(c).setExact(AlarmManager.RTC, end, pending(c, token, end))
            check(s.p.edit().putString("azan.flash.token", token).putInt("azan.flash.prayer", prayer)
                .putLong("azan.flash.start", at).putLong("azan.flash.end", end).commit())
            refresh(c, now)
        } catch (e: Exception) {
            // On failure the alarm and any partly written keys are removed, so prayer() reports no
            // flash.
            clear(c)
            Diagnostics.record(c, "برجسته\u200cسازی زمان اذان", e)
        }
    }

    fun finish(c: Context, i: Intent, now: Long = System.currentTimeMillis()) {
        val p = Store(c).prefs
        // Stale alarms are ignored: a broadcast whose token or end differs from the stored ones,
        // or one that fires early, leaves the current flash alone.
        if (i.getStringExtra("token") != p.getString("azan.flash.token", null) ||
            i.getLongExtra("end", -1L) != p.getLong("azan.flash.end", 0L) ||
            now < p.getLong("azan.flash.end", 0L)) return
        clear(c)
        refresh(c, now)
    }

    fun clear(c: Context) {
        alarms(c).cancel(pending(c))
        Store(c).prefs.edit().remove("azan.flash.token").remove("azan.flash.start").remove("azan.flash.end")
            .remove("azan.flash.prayer").commit()
    }

    fun playing(c: Context, token: String?) {
        val p = Store(c).prefs
        if (token == null || token != p.getString("azan.active", null) ||
            token != p.getString("azan.flash.token", null)) return
        val end = p.getLong("azan.active.until", 0L)
        if (end <= System.currentTimeMillis() || !AzanPrefs(c).blink) return
        try {
            alarms(c).setExact(AlarmManager.RTC, end, pending(c, token, end))
            p.edit().putLong("azan.flash.end", end).commit(); refresh(c)
        } catch (e: Exception) {
            Diagnostics.record(c, "تمدید چشمک اذان", e)
        }
    }

    fun stop(c: Context, token: String?) {
        if (token == null || token != Store(c).prefs.getString("azan.flash.token", null)) return
        clear(c); refresh(c)
        val app = c.applicationContext
        AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, CombinedWidget::class.java))
            .forEach {
                try {
                    Widgets.update(app, it)
                } catch (e: Exception) {
                    Diagnostics.record(c, "پایان چشمک ویجت", e)
                }
            }
    }

    fun refresh(c: Context, now: Long = System.currentTimeMillis()) {
        val manager = AppWidgetManager.getInstance(c.applicationContext)
        manager.getAppWidgetIds(ComponentName(c, CombinedWidget::class.java)).forEach {
            // Widgets with calendar additions get a full update instead of the partial rebind
            // below.
            if (CalendarAdditions.read(c, it).isNotEmpty()) { Widgets.update(c, it); return@forEach }
            try {
                RemoteViews(c.packageName, CombinedContent.layout(c, it)).also { views ->
                    CombinedContent.bindPrayers(c, it, views, now)
                    CombinedContent.bindExtras(c, it, views)
                    CombinedContent.bindClock(c, it, views)
                    CombinedContent.bindHero(c, it, views, now)
                    manager.partiallyUpdateAppWidget(it, views)
                }
            } catch (e: Exception) {
                Diagnostics.record(c, "به\u200cروزرسانی چشمک ویجت", e)
            }
        }
    }
}
