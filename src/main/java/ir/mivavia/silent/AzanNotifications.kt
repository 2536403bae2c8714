/*
 * Posts the adhan alert notification and the intents behind it. show calls channels first, then
 * builds an alarm-category notification. Its tap intent, and its full-screen intent when allowed,
 * open AzanAlertActivity for a token. Its single action broadcasts AZAN_STOP with that token to
 * AzanReceiver. Both PendingIntents use request code 0, so the token in each data URI is what
 * keeps intents for different tokens apart, and FLAG_UPDATE_CURRENT refreshes the extras for the
 * same token. Every post uses id 830, so a newer alert replaces the previous one.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object AzanNotifications {
    const val ALERT = "azan_alarm_v1"
    const val PLAYING = "azan_playing_v1"

    /**
     * This can run before every post, because creating a channel whose id already exists leaves
     * the user's importance and sound choices unchanged. Both channels have no sound and no
     * vibration.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            ALERT,
            L.tr(context, "رسیدن وقت اذان"),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = L.tr(context, "اعلان اذان و نمایش روی صفحه\u0654 قفل")
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, null)
            enableVibration(false)
        })
        manager.createNotificationChannel(NotificationChannel(
            PLAYING,
            L.tr(context, "پخش اذان و صلوات"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setSound(null, null); enableVibration(false) })
    }

    /**
     * This builds a new Intent on each call, so callers can add flags without affecting each
     * other. SINGLE_TOP with CLEAR_TOP reuses a running alert screen instead of stacking another.
     */
    fun screenIntent(context: Context, token: String): Intent =
        Intent(context, AzanAlertActivity::class.java)
            .setData(Uri.parse("asa://azan/$token"))
            .putExtra("token", token)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun open(context: Context, token: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            screenIntent(context, token).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun stop(context: Context, token: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, AzanReceiver::class.java)
                .setAction("AZAN_STOP")
                .setData(Uri.parse("asa://azan/stop/$token"))
                .putExtra("token", token),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun show(context: Context, token: String, prayer: Int, test: Boolean) {
        channels(context)
        // getValue throws for any prayer index other than 0, 2, 4, 6 and 7, while a test uses its
        // own title instead.
        val title = if (test) "آزمایش اذان" else AzanPlan.names.getValue(prayer)
        val builder = AndroidCompat.notification(context, ALERT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.tr(context, title))
            .setContentText(
                L.tr(context, "وقت نماز است") +
                    " • " + CalendarData(context).place().name
            )
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(open(context, token))
            .setAutoCancel(false)
            .setTimeoutAfter(AudioDurations.budget(context, prayer, test))
            .addAction(Notification.Action.Builder(
                null,
                L.tr(context, "بستن و توقف صدا"),
                stop(context, token),
            ).build())
        val alert = PrayerAlert(context, prayer)
        // The full-screen launch is requested only when this prayer's screen option is on and
        // LockReminderSettings permits it. Otherwise it is an ordinary notification.
        if (alert.screen && LockReminderSettings.allowed(context)) {
            builder.setFullScreenIntent(open(context, token), true)
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        val enabled = manager.areNotificationsEnabled()
        Diagnostics.record(
            context,
            "Adhan notification: enabled=$enabled channel=${AndroidCompat.importance(manager, ALERT)} " +
                "screen=${alert.screen} fullScreenAllowed=${LockReminderSettings.allowed(context)}",
        )
        // A SecurityException from posting is recorded instead of thrown, so the caller carries
        // on.
        try {
            context.getSystemService(NotificationManager::class.java).notify(830, builder.build())
        } catch (error: SecurityException) {
            Diagnostics.record(context, "اعلان اذان", error)
        }
    }
}
