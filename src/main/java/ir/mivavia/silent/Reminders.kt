/*
 * Stores reminders as one JSON array in shared preferences and runs each through scheduled, due
 * and then either done or scheduled again, using AlarmManager broadcasts and notifications. save,
 * done, snooze and repeat write a record and set a broadcast alarm. When that alarm arrives, fire
 * marks the record due, posts the notification and starts the sound. done, snooze and repeat give
 * the record a fresh token, and every entry point matches on id plus token, so a broadcast or
 * action still carrying an old token does nothing. recover re-sets alarms for stored records, and
 * every method re-reads the whole list from preferences.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Reminders(private val context: Context) {
    private val prefs = Store(context).prefs
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val nm = context.getSystemService(NotificationManager::class.java)
    /**
     * Every mutating method starts from this fresh read and rewrites the whole array, so the last
     * write wins.
     */
    fun items(): List<Reminder> = try {
        // Records missing optional fields get defaults. A missing anchor falls back to due, and
        // weekdays outside 0..6 are dropped. A record that fails to parse is recorded and skipped;
        // a list that cannot be read at all is recorded and yields an empty list.
        val a = JSONArray(prefs.getString("reminders", "[]"))
        (0 until a.length()).mapNotNull { try { val o = a.getJSONObject(it); Reminder(o.getString("id"), o.getString("title"), o.getLong("due"), o.optString("repeat", "none"), o.optString("zone", "Asia/Tehran"), o.getString("token"), o.optString("status", "scheduled"), o.optLong("anchor", o.getLong("due")), o.optString("weekdays", "").split(',').mapNotNull { it.toIntOrNull() }.filter { it in 0..6 }.toSet(), o.optString("dates", "").split(',').mapNotNull { it.toLongOrNull() }, o.optBoolean("lockScreen", true), o.optInt("snoozedMinutes", 0)) } catch (e: Exception) { Diagnostics.record(context, "خواندن یادآور", e); null } }
    } catch (e: Exception) { Diagnostics.record(context, "خواندن یادآور", e); emptyList() }
    /**
     * Weekdays are written sorted and dates deduplicated and sorted, as the comma strings items()
     * splits back. check() throws IllegalStateException when commit() fails, which lets save undo
     * its alarm.
     */
    private fun write(list: List<Reminder>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title).put("due", it.due).put("repeat", it.repeat).put("zone", it.zone).put("token", it.token).put("status", it.status).put("anchor", it.anchor).put("weekdays", it.weekdays.sorted().joinToString(",")).put("dates", it.dates.distinct().sorted().joinToString(",")).put("lockScreen", it.lockScreen).put("snoozedMinutes", it.snoozedMinutes)) }
        check(prefs.edit().putString("reminders", a.toString()).commit())
    }
    /**
     * The request code is always 0, so the PendingIntent slot is set by the data URI, which holds
     * the id and the action. Each reminder therefore has one REMIND, one DONE and one REPEAT slot.
     * FLAG_UPDATE_CURRENT swaps in the new token when a slot is set again, and cancel matches the
     * slot whatever its token.
     */
    private fun pending(r: Reminder, action: String = "REMIND") = PendingIntent.getBroadcast(context, 0, Intent(context, ReminderReceiver::class.java).setAction(action).setData(Uri.parse("mivavia://reminder/${r.id}/${action}")).putExtra("id", r.id).putExtra("token", r.token), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Below API 31 exact alarms are always used; from 31 on, the alarm permission decides, and
     * otherwise delivery falls back to inexact alarms.
     */
    fun exact() = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()
    /**
     * The result refers to the same channel that notify posts on; lock also creates the
     * lock-screen channel.
     */
    fun notifications(lock: Boolean = false): Boolean {
        channel(); if (lock) LockReminderSettings.channel(context)
        // The channel reminders post on is created first, because a missing channel would come back
        // null. A null importance counts as enabled.
        return nm.areNotificationsEnabled() && nm.getNotificationChannel(ReminderAlarm.channel(context))?.importance != NotificationManager.IMPORTANCE_NONE
    }
    /**
     * Records that are not in the scheduled state are never set. A past due time is moved one
     * second ahead: for example, due 10:00 with now 10:05 sets the alarm for 10:05:01, and fire
     * then finds it overdue and delivers it.
     */
    private fun schedule(r: Reminder) { if (r.status != "scheduled") return; val t = r.due.coerceAtLeast(System.currentTimeMillis() + 1000); if (exact()) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pending(r)) else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pending(r)) }
    fun save(r: Reminder) {
        require(r.title.isNotBlank() && r.title.length <= 2000 && r.repeat in Recurrence.kinds && r.weekdays.all { it in 0..6 } && (r.repeat != "weekdays" || r.weekdays.isNotEmpty()) && (r.repeat != "dates" || r.dates.isNotEmpty()))
        // The result is discarded; the call throws for an unknown zone before anything is stored.
        ZoneId.of(r.zone)
        val all = items(); val old = all.firstOrNull { it.id == r.id }
        // The alarm is set before the write so a failed write can be undone. Because the new and
        // old versions share one slot, setting the old record again restores its time and token.
        schedule(r)
        try { write(all.filter { it.id != r.id } + r) } catch (e: Exception) {
            alarms.cancel(pending(r)); old?.let(::schedule); throw e
        }
        // These steps run only after a successful write: the replaced version's sound is stopped
        // under its old token, and any recurrence alarm and notification are cleared.
        old?.let { ReminderAlarm.stop(context, "reminder:${it.id}:${it.token}") }
        alarms.cancel(pending(r, "REPEAT")); nm.cancel(r.id, 300); Widgets.updateAll(context)
    }
    /**
     * Stops every alarm, the notification and the sound, but leaves the stored record and its
     * status as they are.
     */
    fun cancelDelivery(r: Reminder) { alarms.cancel(pending(r)); alarms.cancel(pending(r, "REPEAT")); nm.cancel(r.id, 300); ReminderAlarm.stop(context, "reminder:${r.id}:${r.token}") }
    /**
     * For an unknown id only the second line runs, which still clears the notification, icon and
     * sound prefs, dues, note links and widgets.
     */
    fun delete(id: String) {
        val all = items(); all.firstOrNull { it.id == id }?.let {
            ReminderAlarm.stop(context, "reminder:${it.id}:${it.token}"); write(all.filter { it.id != id }); alarms.cancel(pending(it)); alarms.cancel(pending(it, "REPEAT"))
        }
        nm.cancel(id, 300); prefs.edit().remove("reminder.$id.icon").remove("reminder.$id.sound").commit(); Dues.remove(context, id); Notes.detachReminder(context, id); Widgets.updateAll(context)
    }
    /**
     * No status filter is applied, so a record can be completed whether it is scheduled or due. A
     * stale DONE action fails the token match and returns.
     */
    fun done(id: String, token: String) {
        val all = items(); val r = all.firstOrNull { it.id == id && it.token == token } ?: return
        // A repeating record that has a next occurrence is saved as a new scheduled version;
        // otherwise only its status becomes done.
        ReminderAlarm.stop(context, "reminder:${r.id}:${r.token}"); val next = next(r, System.currentTimeMillis())
        if (next != null) save(r.copy(due = next, token = UUID.randomUUID().toString(), status = "scheduled", snoozedMinutes = 0))
        else { write(all.map { if (it.id == id) it.copy(status = "done") else it }); alarms.cancel(pending(r)); alarms.cancel(pending(r, "REPEAT")); nm.cancel(id, 300); Widgets.updateAll(context) }
    }
    /**
     * The search starts from the later of now and the current due, measured from the anchor in the
     * record's zone. A null result means there is no further occurrence.
     */
    private fun next(r: Reminder, now: Long): Long? {
        return Recurrence.next(r.anchor, r.repeat, ZoneId.of(r.zone), maxOf(now, r.due), r.weekdays, r.dates)
    }
    /**
     * Only a due record with a matching token can be snoozed, and the minutes check runs after
     * that lookup. Example: 15 minutes at 12:00 moves due to 12:15 and raises snoozedMinutes from
     * 20 to 35. The sum is computed in Long and capped at Int.MAX_VALUE.
     */
    fun snooze(id: String, token: String, minutes: Int = 10) {
        val r = items().firstOrNull { it.id == id && it.token == token && it.status == "due" } ?: return
        require(minutes in 1..1440) { "زمان تعویق باید از ۱ دقیقه تا ۲۴ ساعت باشد" }
        val t = System.currentTimeMillis() + minutes * 60_000L
        save(r.copy(due = t, token = UUID.randomUUID().toString(), status = "scheduled", snoozedMinutes = (r.snoozedMinutes.toLong() + minutes).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
    }
    private fun channel() { nm.createNotificationChannel(NotificationChannel("reminders_v2", L.tr(context, "یادآورها روی صفحه"), NotificationManager.IMPORTANCE_HIGH).apply { description = L.tr(context, "نمایش یادآور و تعویق دلخواه تا ۲۴ ساعت؛ تابع تنظیمات صدا و مزاحم نشوید گوشی"); enableVibration(true); lockscreenVisibility = Notification.VISIBILITY_PRIVATE }) }
    /**
     * Returns silently when notifications are off or the alarm channel is blocked. Tapping opens
     * DuesActivity when dues exist, otherwise the linked day entry, otherwise the calendar on the
     * due day in the reminder's zone.
     */
    private fun notify(r: Reminder) {
        channel(); val dues = Dues.read(context, r.id) != null
        // Lock mode needs both the per-reminder flag and the global preference.
        val lock = r.lockScreen && prefs.getBoolean("reminder.lockScreen", true)
        if (lock) LockReminderSettings.channel(context)
        val alarm = ReminderAlarm.channel(context)
        if (!nm.areNotificationsEnabled() || nm.getNotificationChannel(alarm)?.importance == NotificationManager.IMPORTANCE_NONE) return
        val link = DayEntries.fromReminder(context, r.id)
        val open = PendingIntent.getActivity(context, 0, Intent(context, when { dues -> DuesActivity::class.java; link != null -> DayEntryActivity::class.java; else -> CalendarActivity::class.java }).putExtra("entry", link?.id).putExtra("editId", r.id).setData(Uri.parse("mivavia://reminder/open/${r.id}")).putExtra("day", Instant.ofEpochMilli(r.due).atZone(ZoneId.of(r.zone)).toLocalDate().toEpochDay()), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = AndroidCompat.notification(context, alarm)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(r.title).setContentText(L.tr(context, "یادآور آسا • ${Presentation.orderedDate(Presentation.date(Instant.ofEpochMilli(r.due).atZone(ZoneId.of(r.zone)).toLocalDate(), "solar", false, L.code(context)))}"))
            .setStyle(Notification.BigTextStyle().bigText(if (Dues.read(context, r.id) != null) r.title + "\n" + Dues.message(context, r).text else r.title))
            .setCategory(if (lock) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER).setVisibility(if (lock) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).setWhen(r.due).setShowWhen(true)
        // Records with dues get no DONE action.
        if (!dues) builder.addAction(Notification.Action.Builder(null, L.tr(context, "انجام شد"), pending(r, "DONE")).build())
        builder.addAction(Notification.Action.Builder(null, L.tr(context, "تعویق دلخواه"), ReminderAlertActivity.pending(context, r)).build())
        if (lock) {
            // In lock mode the alert screen replaces the tap target set above, and it is used as a
            // full-screen intent only when LockReminderSettings allows it.
            val screen = ReminderAlertActivity.pending(context, r); builder.setContentIntent(screen)
            if (LockReminderSettings.allowed(context)) builder.setFullScreenIntent(screen, true)
        }
        builder.addAction(Notification.Action.Builder(null, L.tr(context, "توقف صدا"), ReminderAlarm.stopPending(context, "reminder:${r.id}:${r.token}")).build())
        // The tag is the id and the number is always 300, so each reminder has one notification
        // slot, which save, done and delete cancel.
        nm.notify(r.id, 300, builder.build())
        ReminderAlarm.play(context, "reminder:${r.id}:${r.token}", ReminderSounds.selected(context, "reminder.${r.id}.sound"), r.title, System.currentTimeMillis() + 60_000L)
    }
    /**
     * Only a scheduled record with the current token fires. If the alarm wakes more than 1.5 s
     * early, it is set again instead of delivered. The status is written as due before notify
     * runs, so a failing notify is only recorded and cannot fire twice.
     */
    fun fire(id: String, token: String) {
        val all = items(); val r = all.firstOrNull { it.id == id && it.token == token && it.status == "scheduled" } ?: return
        if (r.due > System.currentTimeMillis() + 1_500) { schedule(r); return }
        write(all.map { if (it.id == id) it.copy(status = "due") else it })
        try { notify(r) } catch (e: Exception) { Diagnostics.record(context, "نمایش یادآور", e) }
        Widgets.updateAll(context)
    }
    /**
     * The first pass fires overdue scheduled records and sets alarms for future ones, logging a
     * failure per record and continuing. The second pass re-reads the list because fire has
     * changed statuses, and sets a REPEAT alarm at the next occurrence for each repeating record
     * left due.
     */
    fun recover() {
        val now = System.currentTimeMillis()
        items().filter { it.status == "scheduled" }.forEach { r -> try { if (r.due <= now) fire(r.id, r.token) else schedule(r) } catch (e: Exception) { Diagnostics.record(context, "بازیابی یادآور", e) } }
        items().filter { it.status == "due" && it.repeat != "none" }.forEach { r -> next(r, now)?.let { n -> try { scheduleRecurrence(r, n) } catch (e: Exception) { Diagnostics.record(context, "تکرار یادآور", e) } } }
    }
    /**
     * This uses the same URI as pending(r, "REPEAT"), so save, done and delete cancel it. It keeps
     * the current token and passes the target time as the "due" extra.
     */
    private fun scheduleRecurrence(r: Reminder, next: Long) {
        val i = Intent(context, ReminderReceiver::class.java).setAction("REPEAT").setData(Uri.parse("mivavia://reminder/${r.id}/REPEAT")).putExtra("id", r.id).putExtra("token", r.token).putExtra("due", next)
        val p = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (exact()) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, p) else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, p)
    }
    /**
     * The call is ignored unless the record is due, the token matches, the record repeats and next
     * lies after the current due.
     */
    fun repeat(id: String, token: String, next: Long) {
        val r = items().firstOrNull { it.id == id && it.token == token && it.status == "due" } ?: return
        if (next <= r.due || r.repeat == "none") return
        val updated = r.copy(due = next, token = UUID.randomUUID().toString(), status = "scheduled", snoozedMinutes = 0); save(updated)
        // save has already set the alarm at least one second ahead, so an occurrence that is
        // already here is fired now. The pending alarm then finds the record due and returns.
        if (next <= System.currentTimeMillis() + 1_500) fire(updated.id, updated.token)
    }
}
