package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Schedules the next calendar widget refresh: every minute while a combined widget needs
 * minute updates, otherwise at the next local midnight or within an hour, whichever is first.
 * If an exact alarm is not allowed, an inexact one is set instead.
 */
object CalendarRefresh {
    fun schedule(context: Context) {
        // The same request code and action always yield the same PendingIntent, so each call
        // replaces the pending alarm and cancel matches it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            720,
            Intent(context, CalendarRefreshReceiver::class.java).setAction("CALENDAR_DAY"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarms = context.getSystemService(AlarmManager::class.java)
        val manager = AppWidgetManager.getInstance(context)
        val hasCombined = manager.getAppWidgetIds(ComponentName(context, CombinedWidget::class.java)).isNotEmpty()
        val hasCustom = CustomWidgets.providers.any {
            manager.getAppWidgetIds(ComponentName(context, it)).isNotEmpty()
        }
        // With no widgets placed, the refresh chain stops here.
        if (!hasCombined && !hasCustom) {
            alarms.cancel(pendingIntent)
            return
        }
        val data = CalendarData(context)
        // Next whole minute when the combined widget shows an exact clock or an azan countdown.
        val trigger = if (hasCombined && (CombinedContent.exact(context) ||
                    AzanPrefs(context).enabled && AzanPrefs(context).countdown)
        ) {
            // Rounds up to the next minute: 125,000 ms gives 180,000.
            val now = System.currentTimeMillis()
            (now / 60_000 + 1) * 60_000
        } else minOf(
            data.today().plusDays(1).atStartOfDay(data.zone()).toInstant().toEpochMilli(),
            System.currentTimeMillis() + 3_600_000
        )
        try {
            // Only an exact clock gets an exact alarm. RTC alarms do not wake the device.
            if (CombinedContent.exact(context)) {
                alarms.setExact(AlarmManager.RTC, trigger, pendingIntent)
            } else {
                alarms.set(AlarmManager.RTC, trigger, pendingIntent)
            }
        } catch (_: SecurityException) {
            // Thrown when exact alarms are not permitted; fall back to an inexact alarm.
            alarms.set(AlarmManager.RTC, trigger, pendingIntent)
        }
    }
}
