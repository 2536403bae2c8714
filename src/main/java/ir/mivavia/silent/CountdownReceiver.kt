/*
 * Dispatches countdown broadcasts by action to CountdownEngine, using the widget, slot and token
 * extras. Taps are filtered twice: first by the widget's tap setting, then inside the branch by
 * slot count and custom-widget visibility. A failure is recorded in Diagnostics, saved as a
 * per-widget error preference, shown in a toast, and the widget is redrawn.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CountdownReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val widget = i.getIntExtra("widget", -1)
        val slot = i.getIntExtra("slot", -1)
        // A missing slot extra defaults to -1 and is dropped, and only slots 0 to 4 pass.
        if (slot !in 0 until 5 || (i.action == "COUNTDOWN_TAP" && !CountdownWidget.tapEnabled(c, widget))) return
        val engine = CountdownEngine(c)
        // A missing token becomes an empty string.
        val token = i.getStringExtra("token").orEmpty()
        try {
            when (i.action) {
                "COUNTDOWN_DUE" -> engine.fire(widget, slot, token)
                "COUNTDOWN_DONE" -> engine.done(widget, slot, token)
                "COUNTDOWN_SNOOZE10" -> engine.snooze(widget, slot, token, 10)
                "COUNTDOWN_SNOOZE5" -> engine.snooze(widget, slot, token, 5)
                "COUNTDOWN_REPEAT" -> engine.repeat(widget, slot, token)
                "COUNTDOWN_TAP" -> {
                    // Returning here leaves the try without setting any error.
                    if (slot >= engine.count(widget) ||
                        (CustomWidgets.valid(c, widget) && !CustomWidgets.timerVisible(c, widget, slot))) return
                    val current = engine.current(widget, slot)
                    // A due timer is acknowledged by a single tap; otherwise a multi-tap toggles it.
                    if (current?.state == "due") engine.done(widget, slot, current.token) else {
                        // Store.tap counts taps under a per-slot key and sets fire once enough
                        // have come in.
                        val tap = Store(c).tap("countdown:$widget:$slot")
                        // A running timer is stopped using its own token, and an idle slot starts
                        // a new run.
                        if (tap.fire) if (current != null) engine.stop(widget, slot, current.token) else engine.start(widget, slot)
                        else {
                            // The hint text differs depending on whether the stored count is 1.
                            L.toast(c, if (tap.state.count == 1) "دو ضربه دیگر" else "یک ضربه دیگر")
                            CountdownWidget.update(c, widget)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Diagnostics.record(c, "تایمر معکوس", e)
            // commit() writes synchronously, so the error is saved before the widget update below.
            Store(c).prefs.edit().putString("countdown.$widget.error", e.message ?: "مجوزها را بررسی کنید").commit()
            L.toast(c, e.message ?: "عملیات انجام نشد")
            CountdownWidget.update(c, widget)
        }
    }
}
