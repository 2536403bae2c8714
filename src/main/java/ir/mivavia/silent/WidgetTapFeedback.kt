/*
 * Schedules and performs the reset of a widget tap sequence once its window has passed. schedule
 * arms two triggers for lastTap + Core.TAP_WINDOW + 1 on the elapsed-realtime clock. One is a
 * main-looper Runnable; the other is an AlarmManager broadcast to ActionReceiver with action
 * TAP_RESET. Both carry a snapshot of key, started and lastTap, and both lead to expire. expire
 * clears the stored tap only when Core.shouldResetTap accepts the current state against that
 * snapshot. It then refreshes the widget.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object WidgetTapFeedback {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds only the most recent Runnable, so each schedule or cancel replaces or drops the
     * earlier one.
     */
    private var clearTask: Runnable? = null

    /**
     * Request code 0 and a fixed action and data URI give every call the same PendingIntent
     * identity, since extras do not affect matching. FLAG_UPDATE_CURRENT then swaps in the new
     * snapshot's extras. cancel can pass an empty TapState and still hit the scheduled alarm.
     */
    private fun pending(context: Context, state: TapState = TapState()): PendingIntent {
        val intent = Intent(context, ActionReceiver::class.java).setAction("TAP_RESET")
            .setData(Uri.parse("mivavia://widget/tap-reset")).putExtra("key", state.key)
            .putExtra("started", state.started).putExtra("lastTap", state.lastTap)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun schedule(context: Context, state: TapState) {
        val appContext = context.applicationContext
        clearTask?.let(handler::removeCallbacks)
        val task = Runnable {
            expire(
                appContext,
                Intent().putExtra("key", state.key).putExtra("started", state.started).putExtra("lastTap", state.lastTap),
            )
        }
        clearTask = task
        handler.postDelayed(
            task,
            (state.lastTap + Core.TAP_WINDOW + 1 - SystemClock.elapsedRealtime()).coerceAtLeast(1),
        )
        val alarms = context.getSystemService(AlarmManager::class.java)
        val intent = pending(context, state)
        val triggerAt = state.lastTap + Core.TAP_WINDOW + 1
        try {
            // On Android 12 and later, without exact-alarm permission, an inexact alarm is set. A
            // SecurityException from setExact falls back to the same inexact call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.set(AlarmManager.ELAPSED_REALTIME, triggerAt, intent)
            } else {
                alarms.setExact(AlarmManager.ELAPSED_REALTIME, triggerAt, intent)
            }
        } catch (e: SecurityException) {
            alarms.set(AlarmManager.ELAPSED_REALTIME, triggerAt, intent)
        }
    }

    fun cancel(context: Context) {
        clearTask?.let(handler::removeCallbacks)
        clearTask = null
        context.getSystemService(AlarmManager::class.java).cancel(pending(context))
    }

    fun expire(context: Context, intent: Intent) {
        val store = Store(context)
        val current = store.tapState()
        // The count is 0 in the snapshot. Missing extras become an empty key and -1 timestamps.
        val expected = TapState(
            intent.getStringExtra("key").orEmpty(),
            intent.getLongExtra("started", -1),
            0,
            intent.getLongExtra("lastTap", -1),
        )
        if (!Core.shouldResetTap(current, expected, SystemClock.elapsedRealtime())) return
        store.clearTap()
        Diagnostics.widget(context, "reset: inactivity after stage=${current.count}")
        // The widget is refreshed only when Core.widgetId maps the stored key to an id.
        Core.widgetId(current.key)?.let { Widgets.updateTap(context, it) }
    }
}
