/*
 * Keeps per-prayer lists of reminder lead times as JSON in shared preferences and turns the
 * enabled ones into one batch of upcoming moments, armed with a single alarm-clock alarm. save and
 * reschedule store the batch together with a token, and the alarm's broadcast carries that token.
 * receive acts only when the broadcast's token matches the stored one, then notifies the moments
 * not yet delivered and calls reschedule to arm the next batch. clockChanged forgets the delivered
 * keys so those moments can fire again.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class PreAdhanReminders(private val context: Context) {
    private val prefs = Store(context).prefs
    private val alarms = context.getSystemService(AlarmManager::class.java)
    /**
     * Malformed JSON gives an empty list, and a missing "enabled" counts as enabled. Leads outside
     * 1..10080 are dropped, the first entry per minute value wins, at most 20 are kept, and the
     * result is sorted longest first, e.g. stored [5, 30, 5] reads back as [30, 5].
     */
    fun read(prayer: Int): List<PrayerLead> = runCatching {
        val a = JSONArray(prefs.getString("azan.$prayer.reminders", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).run { PrayerLead(getInt("minutes"), optBoolean("enabled", true)) } }
            .filter { it.minutes in 1..PreAdhanPlan.MAX_MINUTES }.distinctBy { it.minutes }.take(20).sortedByDescending { it.minutes }
    }.getOrDefault(emptyList())
    fun save(prayer: Int, leads: List<PrayerLead>) {
        // Any invalid prayer or list throws before storage changes.
        require(prayer in AzanPlan.prayers && leads.size <= 20 && leads.all { it.minutes in 1..PreAdhanPlan.MAX_MINUTES } && leads.distinctBy { it.minutes }.size == leads.size)
        val a = JSONArray(); leads.forEach { a.put(JSONObject().put("minutes", it.minutes).put("enabled", it.enabled)) }
        // The synchronous commit lets the following cancels and reschedule read the new list, and
        // a failed write throws.
        check(prefs.edit().putString("azan.$prayer.reminders", a.toString()).commit())
        // Disabled or removed leads lose their alerts, and the forced reschedule issues a fresh
        // token, so an alarm armed for the old list is ignored.
        PreAdhanAlert.cancelInactive(context, prayer, leads.filter { it.enabled }.map { it.minutes }.toSet())
        context.getSystemService(NotificationManager::class.java).cancel("pre-adhan:$prayer", 837)
        reschedule(System.currentTimeMillis(), invalidate = true)
    }
    /**
     * Returns an empty map when azan settings are off. Prayers with no enabled leads are dropped,
     * so the map is empty exactly when there is nothing to schedule.
     */
    private fun offsets(): Map<Int, List<Int>> {
        val o = LinkedHashMap<Int, List<Int>>()
        AzanPrefs(context).takeIf { it.enabled }?.selected.orEmpty().forEach { p ->
            o[p] = read(p).filter { it.enabled }.map { it.minutes }
        }
        return o.filterValues { it.isNotEmpty() }
    }
    fun enabled() = offsets().isNotEmpty()
    /**
     * A fixed request code and action name the same PendingIntent on every call, and
     * FLAG_UPDATE_CURRENT swaps in the new token extra. Extras are ignored when PendingIntents are
     * matched, so clear cancels the alarm whatever its token.
     */
    private fun pending(token: String = "") = PendingIntent.getBroadcast(context, 837,
        Intent(context, AzanReceiver::class.java).setAction("AZAN_REMINDER").putExtra("token", token),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private fun open() = PendingIntent.getActivity(context, 837,
        Intent(context, AzanSettingsActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * A missing or malformed stored batch reads as empty.
     */
    fun scheduled(): List<PreAdhanMoment> = runCatching {
        val a = JSONArray(prefs.getString("azan.reminder.batch", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).run { PreAdhanMoment(getInt("prayer"), getLong("prayerAt"), getInt("minutes")) } }
    }.getOrDefault(emptyList())
    private fun encode(batch: List<PreAdhanMoment>) = JSONArray().apply {
        batch.forEach { put(JSONObject().put("prayer", it.prayer).put("prayerAt", it.prayerAt).put("minutes", it.minutes)) }
    }.toString()
    /**
     * Token and batch are removed together, so no later broadcast can match.
     */
    private fun clear() { alarms.cancel(pending()); prefs.edit().remove("azan.reminder.token").remove("azan.reminder.batch").commit() }

    @JvmOverloads
    fun reschedule(now: Long = System.currentTimeMillis(), invalidate: Boolean = false) {
        // Any failure clears the alarm and stores an error message, which a successful run
        // removes.
        try {
            val active = offsets()
            AzanPlan.prayers.forEach { PreAdhanAlert.cancelInactive(context, it, active[it].orEmpty().toSet()) }
            val notifications = context.getSystemService(NotificationManager::class.java)
            AzanPlan.prayers.filterNot(active::containsKey).forEach { notifications.cancel("pre-adhan:$it", 837) }
            // Nothing is armed without active leads or when CombinedContent.exact returns false.
            if (active.isEmpty() || !CombinedContent.exact(context)) { clear(); return }
            val existing = scheduled(); val token = prefs.getString("azan.reminder.token", null)
            // The stored batch is reused only if it is not invalidated, a token exists, and every
            // moment still has an active lead and passes PreAdhanPlan.timely.
            if (!invalidate && token != null && existing.isNotEmpty() && existing.all {
                    active[it.prayer].orEmpty().contains(it.minutes) && PreAdhanPlan.timely(now, it)
                }) {
                // The stored batch is still valid: fire its alarm right away with the current token.
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(100 + now, open()), pending(token)); return
            }
            val calendar = CalendarData(context)
            val batch = PreAdhanPlan.next(now, calendar.zone(), active, calendar::prayers)
            if (batch.isEmpty()) { clear(); return }
            // Keeping the token for an identical batch lets a broadcast already armed for it still
            // match. Otherwise a new UUID makes older alarms stale.
            val next = if (!invalidate && batch == existing && token != null) token else UUID.randomUUID().toString()
            // The alarm targets the first moment's time, which is the same time receive checks
            // before delivering.
            alarms.setAlarmClock(AlarmManager.AlarmClockInfo(batch.first().at, open()), pending(next))
            // A failed commit throws into the catch, which cancels the alarm just set.
            check(prefs.edit().putString("azan.reminder.token", next).putString("azan.reminder.batch", encode(batch))
                .remove("azan.reminder.error").commit())
        } catch (e: Exception) {
            clear()
            prefs.edit().putString("azan.reminder.error", "یادآور قبل از اذان زمان‌بندی نشد؛ اجازهٔ هشدارها را بررسی کنید.").commit()
            Diagnostics.record(context, "یادآور قبل از اذان", e)
        }
    }

    fun receive(i: Intent, now: Long = System.currentTimeMillis()) {
        // Broadcasts with no token or an outdated one are dropped.
        val token = i.getStringExtra("token") ?: return
        if (token != prefs.getString("azan.reminder.token", null)) return
        val batch = scheduled(); if (batch.isEmpty()) return
        // An early fire re-arms instead of delivering. For example, an alarm for 09:00 received at
        // 08:59 calls reschedule, which reuses the stored batch if it is still valid.
        if (now < batch.first().at) { reschedule(now); return }
        // Removing token and batch first means a repeated broadcast finds no match.
        prefs.edit().remove("azan.reminder.token").remove("azan.reminder.batch").commit()
        val active = offsets(); val delivered = prefs.getStringSet("azan.reminder.delivered", emptySet())!!.toMutableSet()
        // The delivered set is saved before notify, so a moment whose notification fails is not
        // tried again.
        batch.filter { it.minutes in active[it.prayer].orEmpty() && PreAdhanPlan.timely(now, it) && it.key !in delivered }.forEach { moment ->
            delivered.add(moment.key)
            // Only the most recent delivered keys are kept.
            prefs.edit().putStringSet("azan.reminder.delivered", delivered.toList().takeLast(100).toSet()).commit()
            // A failure is recorded and does not stop the remaining moments or the final
            // reschedule.
            runCatching { notify(moment) }.onFailure { Diagnostics.record(context, "اعلان پیش از اذان", it as? Exception) }
        }
        // The token is gone now, so reschedule builds a new batch.
        reschedule(now)
    }

    fun clockChanged() {
        prefs.edit().remove("azan.reminder.delivered").commit()
        AzanPlan.prayers.forEach { context.getSystemService(NotificationManager::class.java).cancel("pre-adhan:$it", 837) }
    }

    internal fun notify(m: PreAdhanMoment) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL, L.tr(context, "یادآور قبل از اذان"), NotificationManager.IMPORTANCE_HIGH)
        channel.description = L.tr(context, "یادآورهای زمان‌دار پیش از هر نماز، مستقل از پخش دعا و اذان")
        channel.enableVibration(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(channel)
        // With notifications disabled, nothing is posted or played, and only a diagnostic is
        // recorded.
        if (!nm.areNotificationsEnabled()) { Diagnostics.record(context, "Pre-adhan: notifications disabled"); return }
        val sound = ReminderSounds.selected(context, "azan.${m.prayer}.reminder.${m.minutes}.sound")
        val alarmChannel = ReminderAlarm.channel(context)
        // Whole minutes left until the prayer, rounded up.
        val remaining = ((m.prayerAt - System.currentTimeMillis() + 59_999L) / 60_000L).coerceAtLeast(1L)
        val title = "${L.num(context, remaining.toString())} ${L.tr(context, "دقیقه تا")} ${L.tr(context, AzanPlan.names[m.prayer] ?: "اذان (آزمایش)")}"
        val data = CalendarData(context)
        val zone = Instant.ofEpochMilli(m.prayerAt).atZone(data.zone())
        // This is the minute of the day in the calendar's zone, e.g. 13:05 gives 785.
        val text = data.place().name + " • " + Presentation.time(zone.hour * 60 + zone.minute, L.code(context))
        val record = PreAdhanAlert.record(context, m, title, text)
        val content = PreAdhanAlert.pending(context, m)
        val notification = AndroidCompat.notification(context, alarmChannel)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(content).setAutoCancel(true)
            .setStyle(Notification.BigTextStyle().bigText(text + if (record.optString("text").isBlank()) "" else "\n" + record.getString("text")))
            .addAction(Notification.Action.Builder(null, L.tr(context, "توقف صدا"), ReminderAlarm.stopPending(context, PreAdhanAlert.key(m))).build())
        // The setting defaults to true, so the full-screen intent is on unless it has been turned
        // off.
        if (Store(context).prefs.getBoolean("reminder.lockScreen", true)) notification.setFullScreenIntent(content, true)
        // The notification times out at prayer time, but never in under one second.
        nm.notify("pre-adhan:${m.prayer}", 837, notification.setTimeoutAfter((m.prayerAt - System.currentTimeMillis()).coerceAtLeast(1_000L)).build())
        // Playback uses the same key that the stop action cancels.
        ReminderAlarm.play(context, PreAdhanAlert.key(m), sound, title, m.prayerAt)
        AzanInApp.showReminder(PreAdhanAlert.intent(context, m.prayer, PreAdhanAlert.key(m)))
        // delayMs is how late delivery ran after the moment's scheduled time.
        Diagnostics.record(context, "Pre-adhan reminder: prayer=${m.prayer} lead=${m.minutes} delayMs=${System.currentTimeMillis() - m.at}")
    }
        /**
         * The notification channel uses this id.
         */
        companion object { const val CHANNEL = "pre_adhan_reminders_v1" }
}
