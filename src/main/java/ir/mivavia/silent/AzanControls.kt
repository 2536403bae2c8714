/*
 * A horizontal bar that appears only while an adhan alert is current and is rebuilt from shared
 * preferences. render() reads the active token, asks AzanEngine whether it is still current, and
 * either hides the bar or rebuilds it with a title and a stop button. A preference listener,
 * registered only while the view is attached, reposts render() on any key starting with
 * azan.active. render() also schedules itself again for when the alert's end time passes.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class AzanControls(c: Context) : LinearLayout(c) {
    private val prefs = Store(c).prefs
    private val handler = Handler(Looper.getMainLooper())
    private val update = Runnable { render() }
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("azan.active") == true) {
            // Removing any pending render before posting a new one folds a burst of key changes
            // into one rebuild on the main thread.
            handler.removeCallbacks(update)
            handler.post(update)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutDirection = L.direction(c)
        tag = "azan-controls"
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        prefs.registerOnSharedPreferenceChangeListener(changes)
        // Preferences may have changed while detached, when no listener was registered, so the bar
        // is rebuilt on attach.
        render()
    }

    override fun onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(changes)
        handler.removeCallbacks(update)
        super.onDetachedFromWindow()
    }

    private fun render() {
        handler.removeCallbacks(update)
        // Each render starts from an empty layout, so views never pile up across rebuilds.
        removeAllViews()
        val token = prefs.getString("azan.active", null)
        if (!AzanEngine(context).current(token)) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        background = Ui.surface(context, Ui.lavender, 16)
        setPadding(
            Ui.dp(context, 10),
            Ui.dp(context, 4),
            Ui.dp(context, 6),
            Ui.dp(context, 4),
        )
        val title = if (prefs.getString("azan.active.phase", null) == "prelude") {
            "دعای پیش از اذان"
        } else {
            // When the lookup for the stored prayer, including the default -1, gives null, the
            // generic text is shown.
            AzanPlan.names[prefs.getInt("azan.active.prayer", -1)] ?: "وقت نماز است"
        }
        Ui.text(context, title, 15f, Ui.accent, true).apply {
            setOnClickListener { context.startActivity(AzanNotifications.screenIntent(context, token!!)) }
            addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        Ui.button(context, "توقف صدا", Ui.rose) {
            AzanEngine(context).dismiss(token)
        }.also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(context, 48)))
        }
        // Re-render once the active alert expires
        handler.postDelayed(update, (prefs.getLong("azan.active.until", 0L) - System.currentTimeMillis()).coerceAtLeast(1L))
    }
}
