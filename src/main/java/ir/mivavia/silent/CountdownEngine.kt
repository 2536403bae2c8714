/*
 * Manages countdown timers for widget slots. Per-slot settings and the list of active runs are
 * kept as JSON strings in SharedPreferences, and each run is driven by AlarmManager alarm-clock
 * alarms whose broadcasts go to CountdownReceiver. A run is created by start in state "scheduled",
 * becomes "due" in fire, and is then stopped, snoozed or rescheduled by done, snooze and repeat.
 * Each alarm carries the run's token, and each handler ignores a broadcast whose token or state no
 * longer matches the stored run. recover re-arms the stored runs, rebuilding the timing of
 * scheduled ones.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class CountdownEngine(val c: Context) {
    private val prefs: SharedPreferences = Store(c).prefs
    private val alarms = c.getSystemService(AlarmManager::class.java)
    private val notifications = c.getSystemService(NotificationManager::class.java)

    /**
     * Widgets that CustomWidgets.valid accepts always get 5 slots. Other widgets use their own
     * count, falling back to the template count and then to 4, and the result is clamped to 4..5.
     */
    fun count(widget: Int) = if (CustomWidgets.valid(c, widget)) 5 else prefs.getInt("countdown.$widget.count", prefs.getInt("countdown.template.count", 4)).coerceIn(4, 5)
    /**
     * Copies the effective config of all five slots into widget keys before writing the count key.
     * The count key is what marks a widget as initialized, so a run that stops partway is redone
     * on the next call.
     */
    fun initialize(widget: Int) { if (widget == -1 || widget == APP_ID || prefs.contains("countdown.$widget.count")) return; (0..4).map { config(widget, it) }.forEachIndexed { i, value -> saveConfig(widget, i, value) }; check(prefs.edit().putInt("countdown.$widget.count", count(widget)).putInt("countdown.$widget.theme", prefs.getInt("countdown.template.theme", 0)).commit()) }

    /**
     * Looks up the widget key, then the template key. Unparsable JSON falls back to the slot
     * default, so slot 3 gives 480 minutes, and an out-of-range slot is clamped, so 7 gives 720.
     */
    fun config(widget: Int, slot: Int) = (prefs.getString("countdown.$widget.slot.$slot", prefs.getString("countdown.template.slot.$slot", null)))
        ?.let { runCatching { decode(JSONObject(it)) }.getOrNull() } ?: CountdownSlot(listOf(5, 30, 60, 480, 720)[slot.coerceIn(0, 4)])

    fun saveConfig(widget: Int, slot: Int, value: CountdownSlot) {
        // 10080 minutes is one week; these limits match the clamps applied in decode.
        require(slot in 0..4 && value.minutes in 1..10080 && value.title.length <= 2000)
        // Widget -1 and APP_ID both write the shared template that new widgets copy.
        check(prefs.edit().putString("countdown.${if (widget == -1 || widget == APP_ID) "template" else widget}.slot.$slot", encode(value).toString()).commit())
    }

    private fun encode(s: CountdownSlot) = JSONObject().put("minutes", s.minutes).put("title", s.title).put("showText", s.showText).put("screen", s.screen).put("repeat", s.repeat)
    /**
     * Missing fields get defaults; minutes and title are clamped to the same limits that
     * saveConfig enforces.
     */
    private fun decode(o: JSONObject) = CountdownSlot(o.optInt("minutes", 480).coerceIn(1, 10080), o.optString("title", "").take(2000), o.optBoolean("showText", true), o.optBoolean("screen", true), o.optBoolean("repeat", false))

    fun runs(): List<CountdownRun> = try {
        // A single malformed entry throws, so the whole list reads as empty and the error is
        // recorded.
        val a = JSONArray(prefs.getString("countdown.runs", "[]")!!)
        (0 until a.length()).map { val o = a.getJSONObject(it); CountdownRun(o.getInt("widget"), o.getInt("slot"), o.getString("token"), o.getLong("due"), o.getLong("elapsed"), o.getInt("boot"), o.getLong("anchor"), decode(o.getJSONObject("config")), o.optString("state", "scheduled"), o.optInt("snoozed", 0)) }
    } catch (e: Exception) { Diagnostics.record(c, "خواندن تایمر معکوس", e); emptyList() }

    private fun write(all: List<CountdownRun>) {
        val a = JSONArray(); all.forEach { a.put(JSONObject().put("widget", it.widget).put("slot", it.slot).put("token", it.token).put("due", it.due).put("elapsed", it.elapsed).put("boot", it.boot).put("anchor", it.anchor).put("config", encode(it.config)).put("state", it.state).put("snoozed", it.snoozed)) }
        // The whole list is replaced on each write; commit is synchronous, and check throws if it
        // reports failure.
        check(prefs.edit().putString("countdown.runs", a.toString()).commit())
    }

    /**
     * store keeps at most one run per widget and slot, so the first match is the only one.
     */
    fun current(widget: Int, slot: Int) = runs().firstOrNull { it.widget == widget && it.slot == slot }
    fun remaining(r: CountdownRun) = Core.remaining(r.elapsed, r.due, r.boot, Store(c).boot(), SystemClock.elapsedRealtime(), System.currentTimeMillis())
    fun title(r: CountdownRun) = if (r.config.showText && r.config.title.isNotBlank()) r.config.title else L.tr(c, "زمان تایمر تمام شد")
    /**
     * The channel is created first so that its importance can be read.
     */
    fun allowed(): Boolean { CountdownNotifications.channel(c); return notifications.areNotificationsEnabled() && AndroidCompat.importance(notifications, "countdown_alarm_v2") != NotificationManager.IMPORTANCE_NONE }

    /**
     * All alarms share request code 0. The data URI differs per widget, slot and action, so each
     * combination gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras, so the
     * token is always the latest one passed in.
     */
    private fun pending(run: CountdownRun, action: String = "COUNTDOWN_DUE") = PendingIntent.getBroadcast(c, 0, Intent(c, CountdownReceiver::class.java).setAction(action).setData(Uri.parse("asa://countdown/${run.widget}/${run.slot}/$action")).putExtra("widget", run.widget).putExtra("slot", run.slot).putExtra("token", run.token), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Fails with a message unless exact scheduling is permitted. The trigger time is floored at
     * now + 500 ms so a past time is never passed, and a new alarm on the same PendingIntent
     * replaces the old one.
     */
    private fun arm(run: CountdownRun, action: String = "COUNTDOWN_DUE", at: Long = run.due) { require(CombinedContent.exact(c)) { "برای شروع تایمر، اجازه\u0654 زمان\u200cبندی دقیق را فعال کنید" }; alarms.setAlarmClock(AlarmManager.AlarmClockInfo(maxOf(at, System.currentTimeMillis() + 500), CountdownWidget.edit(c, run.widget)), pending(run, action)) }
    private fun store(run: CountdownRun) { write(runs().filterNot { it.widget == run.widget && it.slot == run.slot } + run) }

    /**
     * Rejects widgets whose taps are disabled, slots beyond count, a slot that already has a run,
     * and disabled notifications.
     */
    fun start(widget: Int, slot: Int): CountdownRun {
        require(CountdownWidget.tapEnabled(c, widget) && slot in 0 until count(widget)) { "ویجت در دسترس نیست" }
        require(current(widget, slot) == null) { "این تایمر فعال است؛ برای توقف، تنظیمات ویجت را باز کنید" }
        require(allowed()) { "اعلان\u200cهای تایمر را فعال کنید" }
        val cfg = config(widget, slot); val durationMs = Core.duration(cfg.minutes); val now = System.currentTimeMillis(); val token = UUID.randomUUID().toString()
        // due and anchor both start at the wall-clock end time, while elapsed holds the same end
        // on the elapsedRealtime clock.
        val run = CountdownRun(widget, slot, token, now + durationMs, SystemClock.elapsedRealtime() + durationMs, Store(c).boot(), now + durationMs, cfg)
        // The alarm is armed first; if saving fails it is cancelled, so no alarm is left without a
        // stored run.
        arm(run); try { store(run) } catch (e: Exception) { alarms.cancel(pending(run)); throw e }
        prefs.edit().remove("countdown.$widget.error").commit(); CountdownWidget.update(c, widget); return run
    }

    /**
     * A null token stops the run unconditionally. A mismatched token means a stale broadcast,
     * which is ignored.
     */
    fun stop(widget: Int, slot: Int, token: String? = null) { val r = current(widget, slot)?.takeIf { token == null || token == it.token } ?: return
        write(runs().filterNot { it.widget == widget && it.slot == slot }); alarms.cancel(pending(r)); alarms.cancel(pending(r, "COUNTDOWN_REPEAT")); notifications.cancel("timer:$widget:$slot", 860); ReminderAlarm.stop(c, CountdownNotifications.soundKey(r)); CountdownWidget.update(c, widget) }

    /**
     * The trailing dot in the prefix keeps widget 1 from deleting the keys of widget 12.
     */
    fun deleteWidget(widget: Int) { runs().filter { it.widget == widget }.forEach { stop(widget, it.slot) }; val e = prefs.edit(); prefs.all.keys.filter { it.startsWith("countdown.$widget.") }.forEach(e::remove); e.commit() }

    // First repeat boundary (anchor + k * interval) after the later of now and the due time.
    private fun next(run: CountdownRun, now: Long) = run.anchor + ((maxOf(now, run.due) - run.anchor).coerceAtLeast(0) / (run.config.minutes * 60_000L) + 1) * (run.config.minutes * 60_000L)
    /**
     * An alarm that arrives with more than 1200 ms left is re-armed for the remainder. Otherwise
     * the run is saved as due before the notification, and a notification failure is only
     * recorded. For a 30-minute repeat with anchor 0 and a current time of 4,000,000 ms, the next
     * repeat is armed at 5,400,000.
     */
    fun fire(widget: Int, slot: Int, token: String) { val run = current(widget, slot) ?: return; if (run.token != token || run.state != "scheduled") return
        if (remaining(run) > 1200L) { arm(run, at = System.currentTimeMillis() + remaining(run)); return }
        val due = run.copy(state = "due"); store(due); try { CountdownNotifications.show(c, due) } catch (e: Exception) { Diagnostics.record(c, "نمایش تایمر", e) }
        if (run.config.repeat) runCatching { arm(due, "COUNTDOWN_REPEAT", next(due, System.currentTimeMillis())) }.onFailure { Diagnostics.record(c, "تکرار تایمر: ${it.javaClass.simpleName}") }
        CountdownWidget.update(c, widget) }

    /**
     * A non-repeating run ends here. A repeating one moves to the first boundary after the current
     * time.
     */
    fun done(widget: Int, slot: Int, token: String) { val run = current(widget, slot) ?: return; if (run.token != token || run.state != "due") return; if (!run.config.repeat) stop(widget, slot, token) else scheduleNext(run, next(run, System.currentTimeMillis())) }
    /**
     * A fresh token makes broadcasts still carrying the old token no-ops. elapsed is derived from
     * the wall-clock gap, clamped at zero.
     */
    private fun scheduleNext(run: CountdownRun, at: Long) { val token = UUID.randomUUID().toString(); val next = run.copy(token = token, due = at, elapsed = SystemClock.elapsedRealtime() + (at - System.currentTimeMillis()).coerceAtLeast(0), boot = Store(c).boot(), state = "scheduled", snoozed = 0); arm(next); store(next); alarms.cancel(pending(run, "COUNTDOWN_REPEAT")); notifications.cancel("timer:${run.widget}:${run.slot}", 860); ReminderAlarm.stop(c, CountdownNotifications.soundKey(run)); CountdownWidget.update(c, run.widget) }
    /**
     * The candidate is the first boundary after the old due time. If it has already passed, which
     * can happen after a long sleep, a scheduled run due now is stored and fire is called at once,
     * which marks it due, notifies and arms the following repeat.
     */
    fun repeat(widget: Int, slot: Int, token: String) { val run = current(widget, slot) ?: return; if (run.token != token || run.state != "due" || !run.config.repeat) return; val candidate = next(run, run.due); if (System.currentTimeMillis() + 1200 < candidate) { arm(run, "COUNTDOWN_REPEAT", candidate); return }; val now = System.currentTimeMillis(); val new = run.copy(token = UUID.randomUUID().toString(), due = now, elapsed = SystemClock.elapsedRealtime(), boot = Store(c).boot(), state = "scheduled", snoozed = 0); store(new); ReminderAlarm.stop(c, CountdownNotifications.soundKey(run)); fire(widget, slot, new.token) }

    /**
     * snoozed adds up the minutes across snoozes, computed in Long and capped at Int.MAX_VALUE.
     * anchor is kept, so later repeats stay on the original grid.
     */
    fun snooze(widget: Int, slot: Int, token: String, minutes: Int) { val run = current(widget, slot) ?: return; if (run.token != token || run.state != "due") return; require(minutes in 1..1440) { "زمان تعویق باید از ۱ دقیقه تا ۲۴ ساعت باشد" }; val ms = minutes * 60_000L; val new = run.copy(token = UUID.randomUUID().toString(), due = System.currentTimeMillis() + ms, elapsed = SystemClock.elapsedRealtime() + ms, boot = Store(c).boot(), state = "scheduled", snoozed = (run.snoozed.toLong() + minutes).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()); arm(new); store(new); alarms.cancel(pending(run, "COUNTDOWN_REPEAT")); notifications.cancel("timer:$widget:$slot", 860); ReminderAlarm.stop(c, CountdownNotifications.soundKey(run)); CountdownWidget.update(c, widget) }

    fun recover() {
        // The anchor is shifted by the same amount as due. For example, a due of 10,000 rebuilt as
        // 12,000 moves the anchor by 2,000 ms, so the repeat grid moves with it. Each run has its
        // own try block, so one failure does not stop the others.
        for (run in runs()) { try { if (run.state == "scheduled") { val remaining = remaining(run); if (remaining == 0L) fire(run.widget, run.slot, run.token) else { val due = System.currentTimeMillis() + remaining; val anchor = run.anchor + (due - run.due); val new = run.copy(due = due, elapsed = SystemClock.elapsedRealtime() + remaining, boot = Store(c).boot(), anchor = anchor); store(new); arm(new) } } else if (run.config.repeat) { val at = next(run, run.due); if (at <= System.currentTimeMillis()) repeat(run.widget, run.slot, run.token) else arm(run, "COUNTDOWN_REPEAT", at) } } catch (e: Exception) { Diagnostics.record(c, "بازیابی تایمر معکوس", e) }
        }
        // Refreshes every widget after all runs are handled, including runs whose recovery failed.
        CountdownWidget.updateAll(c)
    }

    /**
     * Gives callers the same PendingIntent for any action, keyed by widget, slot and action.
     */
    fun action(r: CountdownRun, action: String): PendingIntent = pending(r, action)
    /**
     * Treated like -1 in initialize and saveConfig, which means it targets the template.
     */
    companion object { const val APP_ID = -20 }
}
