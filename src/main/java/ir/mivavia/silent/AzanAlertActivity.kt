/*
 * Shows the full-screen alert for an active azan, or a preview of it when the intent carries
 * "preview". render builds the whole screen from intent extras and stored preferences: the scene
 * image, a header with the prayer and place, the weekday dhikr and the stop buttons. A real alert
 * closes itself when AzanEngine no longer reports its token as current. That check runs in
 * onResume, in render, and whenever "azan.active" changes; a timer also closes it once the stored
 * "azan.active.until" time passes. The listener registered in onCreate is removed in onDestroy.
 */
package ir.mivavia.silent

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.content.SharedPreferences
import android.widget.LinearLayout
import android.view.Gravity
import android.view.View
import java.util.UUID

@Suppress("DEPRECATION")
class AzanAlertActivity : LocalActivity() {
    /**
     * Random per instance so each preview picks its own scene; saved in onSaveInstanceState and restored in onCreate so
     * recreation shows the same one.
     */
    private var previewToken = UUID.randomUUID().toString()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by render as the timer for the end of the azan period, and removed in onDestroy.
     */
    private val expires = Runnable { finish() }
    /**
     * Ignores every other preference key, so only a change to the active azan can close a real
     * alert early.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "azan.active" && !preview() && !AzanEngine(this).current(token())) finish()
    }

    private fun preview() = intent.getBooleanExtra("preview", false)
    private fun token() = intent.getStringExtra("token")

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Makes the volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Restoring the saved token lets AzanScenes.choose return the same scene after recreation.
        previewToken = state?.getString("sceneToken") ?: previewToken
        Store(this).prefs.registerOnSharedPreferenceChangeListener(changes)
        render()
    }

    override fun onSaveInstanceState(state: Bundle) {
        state.putString("sceneToken", previewToken)
        super.onSaveInstanceState(state)
    }

    /**
     * Swaps in the new intent before rendering, so preview() and token() read the new extras.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); intent = i; render() }

    override fun onResume() {
        super.onResume()
        if (!preview() && !AzanEngine(this).current(token())) finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(expires)
        Store(this).prefs.unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }

    private fun render() {
        val p = Store(this).prefs
        if (!preview() && !AzanEngine(this).current(token())) { finish(); return }
        // Only real alerts can show over the lock screen, and only when that prayer's PrayerAlert
        // has screen set.
        val lock = !preview() && PrayerAlert(this, Store(this).prefs.getInt("azan.active.prayer", 2)).screen
        AndroidCompat.lockScreen(this, lock)
        // Cancelling first keeps a re-render from leaving two timers pending.
        handler.removeCallbacks(expires)
        // Close the alert once the active azan period is over.
        if (!preview()) handler.postDelayed(expires,
            (p.getLong("azan.active.until", 0) - System.currentTimeMillis()).coerceAtLeast(1))
        val root = android.widget.FrameLayout(this)
        val prayer = if (preview()) intent.getIntExtra("prayer", 2)
            else p.getInt("azan.active.prayer", 2)
        val dark = SceneShuffle.dark(prayer)
        val ink = 0xFFFFFFFF.toInt()
        root.setBackgroundColor(if (dark) 0xFF0D1B30.toInt() else 0xFFE8F3FB.toInt())
        val image = android.widget.ImageView(this).apply {
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            tag = "azan-scene"
        }
        root.addView(image, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        // A failure to choose or decode the scene is only recorded, and the text and buttons are
        // still built.
        try {
            val id = AzanScenes.choose(this, if (preview()) previewToken else token()!!,
                prayer, preview())
            val metrics = resources.displayMetrics
            image.setImageBitmap(AzanScenes.decode(this, id, metrics.widthPixels, metrics.heightPixels))
            image.contentDescription = "scene:$id"
        } catch (e: Exception) { Diagnostics.record(this, "تصویر اذان", e) }
        val column = Ui.column(this, 16)
        root.addView(column, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        // A prayer with no entry in AzanPlan.names falls back to a fixed phrase.
        val prayerName = AzanPlan.names[prayer] ?: "وقت نماز است"
        Ui.add(column, centered(
            "${if (preview()) "${L.tr(this, "پیش\u200cنمایش")} • " else ""}" +
            L.tr(this, prayerName) + " • ${CalendarData(this).place().name}",
            20f, ink, true).apply {
            background = Ui.shape(0xED102036.toInt(), Ui.dp(context, 20), 0x887FA8C9.toInt())
            setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 12), Ui.dp(context, 10))
        }, bottom = 12)
        // The weighted empty view takes up the free height, which pushes the dhikr and buttons to
        // the bottom.
        column.addView(android.view.View(this), LinearLayout.LayoutParams(1, 0, 1f))
        val day = CalendarData(this).today()
        val dhikr = "${L.tr(this, "ذکر روز")} • " +
            "${Presentation.weekday(day, L.code(this))}\n${WeekdayDhikr.text(day)}"
        val scripture = centered(dhikr, 20f, ink, true).apply {
            tag = "scripture"
            text = dhikr
            typeface = ReaderFonts.onSurface(this@AzanAlertActivity, true)
            textDirection = View.TEXT_DIRECTION_RTL
            setLineSpacing(Ui.dp(context, 7).toFloat(), 1.1f)
            background = Ui.shape(0xED102036.toInt(), Ui.dp(context, 20), 0x887FA8C9.toInt())
            setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 12), Ui.dp(context, 10))
        }
        Ui.add(column, scripture, bottom = 20)
        // A real alert gets two buttons, and both dismiss the token and close the screen. A
        // preview gets only the second button, which just closes.
        if (!preview()) Ui.add(column, Ui.button(this, "توقف صدا", Ui.lavender) {
            AzanEngine(this).dismiss(token()); finish()
        }, bottom = 8)
        Ui.add(column, Ui.button(this, if (preview()) "بازگشت" else "بستن و توقف صدا") { if (!preview()) AzanEngine(this).dismiss(token()); finish() }, bottom = 8)
        Ui.shell(this, root)
        // The background is set again after Ui.shell installs the root.
        root.setBackgroundColor(if (dark) 0xFF0D1B30.toInt() else 0xFFE8F3FB.toInt())
    }

    private fun centered(value: String, size: Float, color: Int = Ui.ink,
                         bold: Boolean = false) =
        Ui.text(this, value, size, color, bold).apply { gravity = Gravity.CENTER; includeFontPadding = false }
}
