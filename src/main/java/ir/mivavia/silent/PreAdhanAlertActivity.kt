/*
 * Shows a full-screen alert for an upcoming prayer, built from the saved alert or a preview
 * sample, and closes itself when the alert's "until" time passes. render runs on create, on each
 * new intent and on resume. A preferences listener re-runs it whenever any pre.alert entry
 * changes. Because render finishes the screen once no live alert remains, dismissing the alert
 * elsewhere also closes this screen.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ScrollView

import org.json.JSONObject

class PreAdhanAlertActivity : LocalActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posting to the main handler keeps rendering on the UI thread whichever thread changed the
     * preferences.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("pre.alert.") == true) handler.post { render() }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The lock-screen option defaults to on when it was never set.
        AndroidCompat.lockScreen(this, Store(this).prefs.getBoolean("reminder.lockScreen", true))
        Store(this).prefs.registerOnSharedPreferenceChangeListener(changes)
        render()
    }

    override fun onNewIntent(value: Intent) { super.onNewIntent(value); setIntent(value); render() }
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Clears the previous auto-close timer, so only the one for the alert now shown stays
        // pending.
        handler.removeCallbacksAndMessages(null)
        val prayer = intent.getIntExtra("prayer", -1)
        val key = intent.getStringExtra("key")
        // A preview builds a sample that is never stored and expires 300,000 ms, five minutes,
        // from now.
        val alert = if (intent.getBooleanExtra("preview", false)) {
            JSONObject().put("title", "۵ دقیقه تا اذان").put("subtitle", "پیش\u200cنمایش یادآوری")
                .put("text", PreAdhanMessages.all(this).random()).put("until", System.currentTimeMillis() + 300_000)
        } else PreAdhanAlert.current(this, prayer, key)
        if (alert == null) return finish()
        val body = Ui.column(this, 24)
        Ui.add(body, Ui.text(this, "یادآوری پیش از اذان", 20f, Ui.accent, true), bottom = 16)
        Ui.add(body, Ui.text(this, alert.getString("title"), 28f, Ui.ink, true).apply { gravity = Gravity.CENTER })
        Ui.add(body, Ui.text(this, alert.getString("subtitle"), 16f, Ui.muted).apply { gravity = Gravity.CENTER })
        // The per-prayer text setting defaults to on, and an empty message hides the card either
        // way.
        val textEnabled = Store(this).prefs.getBoolean("azan.$prayer.reminder.text", true)
        val textValue = alert.optString("text")
        if (textEnabled && textValue.isNotEmpty()) {
            val card = Ui.card(this, Ui.lavender)
            Ui.add(card, Ui.text(this, "", 22f, Ui.ink).apply { tag = "user-content"; text = alert.getString("text"); gravity = Gravity.CENTER; setLineSpacing(Ui.dp(context, 5).toFloat(), 1.15f) }, bottom = 14)
            Ui.add(body, card)
        }
        Ui.add(body, Ui.button(this, "توقف صدا", Ui.rose) {
            // Only silences the sound. The stored alert and this screen remain.
            key?.let { ReminderAlarm.stop(this, it) }
        }.apply { tag = "pre-alert-stop" })
        Ui.add(body, Ui.button(this, "بستن", Ui.sky) {
            PreAdhanAlert.dismiss(this, prayer, key)
            finish()
        })
        Ui.shell(this, ScrollView(this).apply { addView(body) })
        // The delay is the time left until "until", at least 1 ms. For example, "until" 60,000 ms
        // ahead closes the screen after a minute, while a time already past closes it almost at
        // once.
        handler.postDelayed({ finish() }, (alert.getLong("until") - System.currentTimeMillis()).coerceAtLeast(1L))
    }

    override fun onDestroy() {
        // Drops the pending timer and the listener so neither acts on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        Store(this).prefs.unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }
}
