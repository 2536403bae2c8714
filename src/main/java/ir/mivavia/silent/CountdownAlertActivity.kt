/*
 * Shows the full-screen alert for a countdown run that has come due, found through the widget,
 * slot and token extras. On create, on resume and on each change to the stored runs, it reads the
 * run again through CountdownEngine and closes when no matching due run remains. The done, snooze
 * and stop-repeat buttons pass these identifiers back to the engine and close on success, or show
 * a toast on failure. The chosen snooze minutes survive recreation through the saved state bundle.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.SharedPreferences
import android.app.PendingIntent
import android.net.Uri
import android.os.Bundle
import android.widget.ScrollView
import java.time.Instant
import java.time.ZoneId

class CountdownAlertActivity : LocalActivity() {
    private var restored: Bundle? = null
    private var snoozeWheels: TimeWheels? = null
    private val changes = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
            // Only changes to the "countdown.runs" key are checked, so other preference writes
            // never close the screen.
            if (key == "countdown.runs" && current() == null) finish()
        }
    }
    /**
     * A run matches only if its token equals the intent's and its state is still "due", so a run
     * that was already handled or rescheduled ends the screen.
     */
    private fun current(): CountdownRun? = CountdownEngine(this).current(
        intent.getIntExtra("widget", -1), intent.getIntExtra("slot", -1)
    )?.takeIf { it.token == intent.getStringExtra("token") && it.state == "due" }
    override fun onCreate(state: Bundle?) {
        super.onCreate(state); restored = state; render()
        Store(this).prefs.registerOnSharedPreferenceChangeListener(changes)
    }
    override fun onNewIntent(i: Intent) {
        // Clearing the saved bundle makes the new run's snooze wheels start from the default of 5
        // minutes instead of the old value.
        super.onNewIntent(i); intent = i; restored = null; render()
    }
    override fun onResume() { super.onResume(); if (current() == null) finish() }
    override fun onDestroy() {
        Store(this).prefs.unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }
    private fun render() {
        // Lock-screen display is switched off before finishing, so a stale alert does not stay
        // over the lock screen.
        val r = current() ?: run { AndroidCompat.lockScreen(this, false); finish(); return }
        AndroidCompat.lockScreen(this, r.config.screen)
        val root = Ui.column(this); val box = Ui.column(this, 24); root.addView(ScrollView(this).apply { addView(box) })
        Ui.shell(this, root)
        Ui.add(box, Ui.text(this, "زمان تایمر تمام شد", 24f, Ui.accent, true).apply { gravity = android.view.Gravity.CENTER }, bottom = 32)
        val due = Instant.ofEpochMilli(r.due).atZone(ZoneId.systemDefault())
        // The due hour and minute in the system zone become minutes since midnight, so 14:30 gives
        // 870.
        Ui.add(box, Ui.text(this, Presentation.time(due.hour * 60 + due.minute, L.code(this)), 54f, Ui.accent, true).apply {
            gravity = android.view.Gravity.CENTER
        })
        val card = Ui.card(this, Ui.lavender)
        // Titles longer than 180 characters use the smaller 18f size.
        Ui.add(card, Ui.text(this, "", if (r.config.title.length > 180) 18f else 25f, Ui.ink, true).apply {
            this.tag = "user-content"
            this.text = CountdownEngine(this.context).title(r)
            gravity = android.view.Gravity.CENTER
        })
        Ui.add(box, card)
        Ui.add(box, Ui.button(this, "انجام شد") {
            perform { it.done(r.widget, r.slot, r.token) }
        })
        snoozeWheels = SnoozeUi.add(box, restored?.getInt("snooze.minutes", 5) ?: 5) { minutes ->
            perform { it.snooze(r.widget, r.slot, r.token, minutes) }
        }
        if (r.config.repeat) Ui.add(
            box, Ui.button(this, "توقف تکرار", Ui.rose) { perform { it.stop(r.widget, r.slot, r.token) } }
        )
        // Stops only the alarm sound; the alert screen stays open.
        Ui.add(box, Ui.button(this, "توقف صدا", Ui.rose) {
            ReminderAlarm.stop(this, CountdownNotifications.soundKey(r))
        }.apply { tag = "countdown-stop-sound" })
        Ui.add(box, Ui.button(this, "بستن", Ui.mint) {
            // Closing stops the sound but does not change the run through the engine.
            ReminderAlarm.stop(this, CountdownNotifications.soundKey(r))
            finish()
        }.apply { tag = "countdown-close" })
    }
    override fun onSaveInstanceState(out: Bundle) {
        // The wheel value is saved as total minutes, so 1 hour and 15 minutes is stored as 75.
        snoozeWheels?.let { out.putInt("snooze.minutes", it.hour() * 60 + it.minute()) }
        super.onSaveInstanceState(out)
    }
    private fun perform(action: (CountdownEngine) -> Unit) {
        // finish runs only when the action returns without throwing, so a failed action leaves the
        // alert open.
        try { action(CountdownEngine(this)); finish() } catch (e: Exception) {
            L.toast(this, e.message ?: "عملیات انجام نشد")
        }
    }
    companion object {
        /**
         * Each run gets its own data URI, so the PendingIntents stay distinct even though they
         * share request code 0.
         */
        fun pending(c: android.content.Context, r: CountdownRun): PendingIntent =
            PendingIntent.getActivity(
                c, 0, Intent(c, CountdownAlertActivity::class.java)
                    .setData(Uri.parse("asa://countdown/alert/${r.widget}/${r.slot}/${r.token}"))
                    .putExtra("widget", r.widget).putExtra("slot", r.slot).putExtra("token", r.token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
