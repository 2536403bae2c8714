package ir.mivavia.silent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/**
 * Keeps one alarm per study box. State lives in shared preferences: "leitner.alarm.<id>" holds the
 * scheduled record (at, token, zone) and "leitner.alert.<id>" holds the card currently shown
 * (card, token, until).
 */
object LeitnerAlarm {
    /**
     * Request code is always 0, so boxes are kept apart by the data URI, which intent matching
     * compares while ignoring extras. FLAG_UPDATE_CURRENT swaps in the new token when the same box
     * is re-armed.
     */
    private fun pending(c: Context, id: String, token: String) =
        PendingIntent.getBroadcast(
            c, 0,
            Intent(c, LeitnerReceiver::class.java)
                .setAction("STUDY")
                .setData(Uri.parse("asa://study-alarm/$id"))
                .putExtra("box", id)
                .putExtra("token", token),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun cancel(c: Context, id: String) {
        // The empty token does not matter here because extras play no part in matching, so this
        // still finds the box's armed PendingIntent.
        c.getSystemService(AlarmManager::class.java).cancel(pending(c, id, ""))
        Store(c).prefs.edit().remove("leitner.alarm.$id").commit()
        dismiss(c, id)
    }

    fun dismiss(c: Context, id: String) {
        val store = Store(c).prefs
        // A missing entry parses as "{}", which gives an empty token, so no sound is stopped.
        val token = runCatching { JSONObject(store.getString("leitner.alert.$id", null) ?: "{}").optString("token") }.getOrNull()
        if (!token.isNullOrEmpty()) ReminderAlarm.stop(c, "study:$id:$token")
        store.edit().remove("leitner.alert.$id").commit()
        // This tag and id 850 are the same pair that show() posts under.
        c.getSystemService(NotificationManager::class.java).cancel("study:$id", 850)
    }

    fun reschedule(c: Context, now: Long = System.currentTimeMillis(), force: Boolean = false) {
        val store = Store(c).prefs
        val boxes = Leitner.read(c)
        val active = boxes.filter { it.enabled && it.cards.isNotEmpty() }.map { it.id }.toSet()
        // Cancels every stored alarm whose box is disabled, has no cards, or no longer exists.
        store.all.keys.filter { it.startsWith("leitner.alarm.") }.map { it.removePrefix("leitner.alarm.") }.filter { it !in active }.forEach { cancel(c, it) }
        for (b in boxes.filter { it.id in active }) {
            // When CombinedContent.exact reports false, the box is cancelled rather than armed.
            if (!CombinedContent.exact(c)) {
                cancel(c, b.id)
                continue
            }
            val previous = runCatching { JSONObject(store.getString("leitner.alarm.${b.id}", "{}")!!) }.getOrNull() ?: JSONObject()
            val previousTime = previous.optLong("at")
            // An alarm that fired within the last ten minutes in the same time zone is re-armed right away
            val sameFire = !force && now - previousTime in 0L..600_000L && previous.optString("zone") == java.time.ZoneId.systemDefault().id
            // A null plan skips the box and leaves its stored record as it was.
            val next = if (sameFire) previousTime else LeitnerPlan.next(b, now, java.time.ZoneId.systemDefault()) ?: continue
            // The token is reused only when not forced and the fire time is unchanged, so an
            // intent already issued with it still passes receive's check.
            val token = if (!force && previousTime == next) previous.optString("token").ifEmpty { java.util.UUID.randomUUID().toString() } else java.util.UUID.randomUUID().toString()
            try {
                val alarm = pending(c, b.id, token)
                c.getSystemService(AlarmManager::class.java).setAlarmClock(
                    AlarmManager.AlarmClockInfo(if (sameFire) now + 100 else next, AlarmScreen.pending(c, 850, Intent(c, LeitnerActivity::class.java).setData(Uri.parse("asa://study-box/${b.id}")).putExtra("box", b.id))),
                    alarm,
                )
                // The record stores next, not now + 100, so when the re-armed alarm fires, receive
                // sees now >= at and treats it as due.
                val saved = store.edit().putString("leitner.alarm.${b.id}", JSONObject().put("at", next).put("token", token).put("zone", java.time.ZoneId.systemDefault().id).toString()).remove("leitner.error").commit()
                // A failed commit throws here, which sends control to the catch that stores the
                // error text.
                check(saved)
            } catch (e: Exception) {
                store.edit().putString("leitner.error", "زمان‌بندی ثبت نشد؛ دسترسی هشدار دقیق را بررسی کنید.").commit()
                Diagnostics.record(c, "Leitner schedule", e)
            }
        }
    }

    /**
     * Returns without acting on missing extras, a missing or unparseable record, or a token that
     * differs from the stored one.
     */
    fun receive(c: Context, i: Intent, now: Long = System.currentTimeMillis()) {
        val id = i.getStringExtra("box") ?: return
        val token = i.getStringExtra("token") ?: return
        val store = Store(c).prefs
        val scheduled = runCatching { JSONObject(store.getString("leitner.alarm.$id", null) ?: return) }.getOrNull() ?: return
        if (token != scheduled.optString("token")) return
        if (now < scheduled.getLong("at")) {
            reschedule(c, now)
            return
        }
        // The record is removed before showing, so a repeated broadcast finds nothing and returns.
        store.edit().remove("leitner.alarm.$id").commit()
        val current = Leitner.read(c).firstOrNull { it.id == id && it.enabled }
        try {
            // The card is shown only if the box is still enabled and the alarm is at most ten
            // minutes late. The finally block re-arms the box even if showing throws.
            if (current != null && now - scheduled.getLong("at") <= 600_000L) Leitner.next(c, id, now)?.let { show(c, current, it, token, now) }
        } finally {
            reschedule(c, now)
        }
    }

    private fun show(c: Context, b: StudyBox, card: StudyCard, token: String, now: Long) {
        // This one-hour window matches setTimeoutAfter below and the until check in card().
        val until = now + 60 * 60_000
        val nm = c.getSystemService(NotificationManager::class.java)
        val channel = ReminderAlarm.channel(c)
        val active = JSONObject().put("card", card.id).put("token", token).put("until", until)
        // Saved before notifying so that card() and dismiss() can find the token.
        Store(c).prefs.edit().putString("leitner.alert.${b.id}", active.toString()).commit()
        val reviewIntent = intent(c, b.id, token)
        val pi = AlarmScreen.pending(c, 0, reviewIntent)
        val notification = AndroidCompat.notification(c, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("مرور • ${b.name}")
            .setContentText(card.front)
            .setStyle(Notification.BigTextStyle().bigText(card.front))
            .setContentIntent(pi)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setTimeoutAfter(60 * 60_000L)
            .addAction(Notification.Action.Builder(null, "توقف صدا", ReminderAlarm.stopPending(c, "study:${b.id}:$token")).build())
        // Full-screen display needs both the box's lock flag and the lockScreen preference, which
        // defaults to true.
        if (b.lock && Store(c).prefs.getBoolean("reminder.lockScreen", true)) notification.setFullScreenIntent(pi, true)
        val n = notification.build()
        // When notifications are disabled, the post is skipped, but the sound below still plays.
        if (nm.areNotificationsEnabled()) nm.notify("study:${b.id}", 850, n)
        ReminderAlarm.play(c, "study:${b.id}:$token", b.sound, "مرور • ${b.name}", now + 60_000)
        AzanInApp.showReminder(reviewIntent)
    }

    fun intent(c: Context, id: String, token: String) =
        Intent(c, LeitnerReviewActivity::class.java)
            .setData(Uri.parse("asa://study-review/$id/$token"))
            .putExtra("box", id)
            .putExtra("token", token)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Returns null when there is no alert, the token differs, or the one-hour window has passed.
     */
    fun card(c: Context, id: String, token: String): StudyCard? {
        val active = runCatching { JSONObject(Store(c).prefs.getString("leitner.alert.$id", null) ?: return null) }.getOrNull() ?: return null
        if (active.optString("token") != token || active.optLong("until") <= System.currentTimeMillis()) return null
        return Leitner.read(c).firstOrNull { it.id == id }?.cards?.firstOrNull { it.id == active.optString("card") }
    }
}
