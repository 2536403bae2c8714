/*
 * Handles the "CALENDAR_DAY" alarm that CalendarRefresh sets. It always refreshes the status date
 * and reschedules azan alarms. While the screen is on, it also brings combined widgets and custom
 * widgets up to date. Every path ends by calling CalendarRefresh.schedule so the alarm chain
 * continues.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class CalendarRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "CALENDAR_DAY") return
        StatusDate.refresh(context)
        AzanEngine(context).reschedule()
        // While the screen is off only the next alarm is scheduled.
        val interactive = context.getSystemService(PowerManager::class.java).isInteractive
        if (!interactive) {
            CalendarRefresh.schedule(context)
            return
        }
        val prefs = Store(context).prefs
        val today = CalendarData(context).today().toEpochDay()
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, CombinedWidget::class.java)
        )
        for (widgetId in ids) {
            // A failure for one widget is recorded, and the loop moves on to the others.
            try {
                val store = Store(context)
                // A widget with pending taps only gets its clock refreshed; otherwise it is fully
                // updated when its rendered day is stale or its last full update is over 15 minutes old.
                val slots = store.widgetPresets(widgetId, 4)
                val active = slots.mapIndexed { slot, preset ->
                    store.tapCount("widget:$widgetId:$slot:${preset.id}")
                }.any { it > 0 }
                // A widget with no stored lastFull counts as 0, so when idle it is always fully
                // updated.
                val forceMax = !active && System.currentTimeMillis() -
                        prefs.getLong("widget.$widgetId.lastFull", 0) > 15 * 60_000
                if (!active && (prefs.getLong("widget.$widgetId.renderedDay", -1) != today || forceMax)) {
                    Widgets.update(context, widgetId)
                } else {
                    CombinedContent.refreshClock(context, widgetId)
                }
            } catch (e: Exception) { Diagnostics.record(context, "Widget clock", e) }
        }
        // Custom widgets are redrawn at most once per calendar day. The stored day is written only
        // after updateAll returns.
        if (prefs.getLong("custom.renderedDay", -1L) != today) {
            CustomWidgets.updateAll(context)
            prefs.edit().putLong("custom.renderedDay", today).commit()
        }
        // Schedules the next alarm only after the widget work is done.
        CalendarRefresh.schedule(context)
    }
}
