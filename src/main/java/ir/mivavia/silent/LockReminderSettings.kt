/*
 * Checks whether full-screen notifications may be shown, and creates the high-importance reminder
 * channel, which shows its content publicly on the lock screen and vibrates.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object LockReminderSettings {
    /** From API 34 the full-screen intent permission has to be checked at runtime. */
    fun allowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun channel(c: Context) {
        // The channel id is fixed, so calling this again targets the same channel rather than
        // adding another.
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("reminder_alarm_v3", L.tr(c, "یادآور صفحه\u0654 قفل"), NotificationManager.IMPORTANCE_HIGH).apply {
                description = L.tr(c, "یادآورهای زمان\u200cدار با نمایش روی صفحه\u0654 قفل و تعویق دلخواه تا ۲۴ ساعت")
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(true)
            })
    }
}
