/*
 * Handles widget and session broadcasts. On "TAP", Store counts taps on a widget slot. When Store
 * reports a fire, SilentEngine starts or stops the session, a toast is shown and the widgets are
 * refreshed. Otherwise only the tap progress is redrawn and its feedback is scheduled. "TAP_RESET"
 * goes to WidgetTapFeedback, and "STOP", "BACKUP" and "EXPIRE" act only when their token matches
 * the stored session.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast

class ActionReceiver : BroadcastReceiver() {
    /**
     * Runs a UI side effect so that a thrown exception is logged to Diagnostics instead of
     * aborting the rest of onReceive.
     */
    private fun feedback(context: Context, block: () -> Unit) {
        try { block() } catch (e: Exception) {
            Diagnostics.widget(context, "feedback failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A null action ends handling, and unknown actions have no effect.
        when (intent.action ?: return) {
            "TAP" -> {
                val widgetId = intent.getIntExtra("widget", -1)
                val slot = intent.getIntExtra("slot", -1)
                val occupied = Widgets.count(context, widgetId)
                // Drops stale taps, e.g. slot 3 when 3 slots are occupied (valid 0..2), or any tap
                // on a widget with no slots.
                if (occupied == 0 || slot !in 0 until occupied) return
                if (!Widgets.acceptSilentTap(context, widgetId)) return
                val store = Store(context)
                val state = store.tapState()
                // Read before store.tap so that previous is the widget owning the earlier tap
                // sequence.
                val previous = Core.widgetId(state.key)
                val receivedAt = SystemClock.elapsedRealtime()
                val preset = store.widgetPresets(widgetId, occupied)[slot]
                val result = store.tap("widget:$widgetId:$slot:${preset.id}")
                // gapMs is -1 when no earlier tap is counted, and accepted logs 3 when the tap
                // fires.
                Diagnostics.widget(context, "tap widget=$widgetId slot=$slot previous=${state.count} gapMs=${if (state.count > 0) receivedAt - state.lastTap else -1L} accepted=${if (result.fire) 3 else result.state.count}")
                if (result.fire) {
                    feedback(context) { WidgetTapFeedback.cancel(context) }
                    feedback(context) { Widgets.showActivation(context, widgetId, slot, false) }
                    // Tapping a stop preset, or the preset already running, ends the session
                    // instead of starting one.
                    val deactivating = preset.isStop || store.session()?.presetId == preset.id
                    val operation = if (deactivating) "deactivation" else "activation"
                    Diagnostics.widget(context, "$operation requested widget=$widgetId slot=$slot")
                    // failure is null on success and a message otherwise; start's return value is
                    // used directly.
                    val failure = try {
                        val engine = SilentEngine(context)
                        if (deactivating) {
                            if (engine.stop()) null
                            else "پایان سایلنت تأیید نشد؛ گزارش وضعیت را در تنظیمات ببینید."
                        } else engine.start(preset)
                    } catch (e: Exception) {
                        Diagnostics.widget(context, "$operation exception: ${e.javaClass.simpleName}: ${e.message}")
                        "عملیات انجام نشد؛ گزارش وضعیت را در تنظیمات اپ ببینید."
                    }
                    Diagnostics.widget(context, if (failure == null) "$operation succeeded" else "$operation failed: $failure")
                    Toast.makeText(context, failure ?: if (deactivating) "سایلنت آسا پایان یافت" else "${preset.title} برای ${Core.fa(preset.minutes)} دقیقه فعال شد", Toast.LENGTH_LONG).show()
                    feedback(context) { Widgets.updateAll(context) }
                    if (failure != null) feedback(context) { Widgets.showActivation(context, widgetId, slot, true) }
                } else {
                    feedback(context) { Widgets.updateTap(context, widgetId) }
                    feedback(context) { WidgetTapFeedback.schedule(context, result.state) }
                    // The widget that held the earlier sequence is redrawn too, so it stops
                    // showing stale progress.
                    if (previous != null && previous != widgetId) feedback(context) { Widgets.updateTap(context, previous) }
                }
            }
            "TAP_RESET" -> WidgetTapFeedback.expire(context, intent)
            "STOP", "BACKUP", "EXPIRE" -> {
                val engine = SilentEngine(context)
                val session = engine.store.session() ?: return
                // Intents from an older session carry another token and are ignored.
                if (intent.getStringExtra("token") != session.token) return
                // An early BACKUP or EXPIRE reschedules for the remaining time, while STOP or zero
                // remaining ends the session.
                if (intent.action == "STOP" || engine.store.remaining(session) == 0L) engine.stop() else engine.schedule(session)
            }
        }
    }
}
