/*
 * Posts the alert for a finished countdown run and starts its alarm sound. channel() registers the
 * current channel with its own sound turned off, copying importance and vibration from the older
 * channel when one exists. show() creates that channel and stops if CountdownEngine.allowed() is
 * false. Otherwise it posts the alert, whose actions lead back to CountdownEngine,
 * CountdownAlertActivity and ReminderAlarm, then plays the sound under soundKey(), the same key
 * that the stop action and delete intent use.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object CountdownNotifications {
    const val CHANNEL = "countdown_alarm_v2"

    /**
     * The token is part of the key, so a stop request built for one run matches only the sound
     * started for that same run.
     */
    fun soundKey(r: CountdownRun) = "countdown:${r.widget}:${r.slot}:${r.token}"

    fun channel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        val old = nm.getNotificationChannel("countdown_alarm_v1")
        // With no older channel, importance falls back to IMPORTANCE_HIGH and vibration to on.
        NotificationChannel(CHANNEL, L.tr(c, "تایمر معکوس"), old?.importance ?: NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null)
            enableVibration(old?.shouldVibrate() ?: true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // Bypassing Do Not Disturb is requested only when notification policy access has
            // already been granted.
            if (nm.isNotificationPolicyAccessGranted) setBypassDnd(true)
            nm.createNotificationChannel(this)
        }
    }

    fun show(c: Context, r: CountdownRun) {
        channel(c)
        val engine = CountdownEngine(c)
        // The channel is created even when allowed() turns the notification down.
        if (!engine.allowed()) return
        // This title-only version is what shows on a locked screen when showText is false and
        // visibility is private.
        val generic = AndroidCompat.notification(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.tr(c, "زمان تایمر تمام شد"))
            .build()
        val b = AndroidCompat.notification(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(engine.title(r))
            .setStyle(Notification.BigTextStyle().bigText(engine.title(r)))
            .setContentText("${L.tr(c, "تایمر معکوس")} • ${L.num(c, r.slot + 1)}")
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(if (r.config.showText) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(generic)
            .setContentIntent(CountdownAlertActivity.pending(c, r))
            .setAutoCancel(false)
            .addAction(Notification.Action.Builder(null, L.tr(c, "انجام شد"), engine.action(r, "COUNTDOWN_DONE")).build())
        // Custom snooze opens the same alert activity as tapping the notification.
        b.addAction(Notification.Action.Builder(null, L.tr(c, "تعویق دلخواه"), CountdownAlertActivity.pending(c, r)).build())
        b.addAction(Notification.Action.Builder(null, L.tr(c, "توقف صدا"), ReminderAlarm.stopPending(c, soundKey(r))).build())
        // Swiping the notification away stops the sound too.
        b.setDeleteIntent(ReminderAlarm.stopPending(c, soundKey(r)))
        // A full-screen alert needs both the slot's screen flag and
        // LockReminderSettings.allowed().
        if (r.config.screen && LockReminderSettings.allowed(c)) {
            b.setFullScreenIntent(CountdownAlertActivity.pending(c, r), true)
        }
        // The tag is built from widget and slot with a fixed id, so a later alert for the same
        // slot replaces the earlier one.
        c.getSystemService(NotificationManager::class.java).notify("timer:${r.widget}:${r.slot}", 860, b.build())
        ReminderAlarm.play(
            c,
            soundKey(r),
            ReminderSounds.selected(c, "reminder.sound.default"),
            engine.title(r),
            System.currentTimeMillis() + 60_000
        )
    }
}
