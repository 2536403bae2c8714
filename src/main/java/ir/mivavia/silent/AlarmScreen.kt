/*
 * Provides helpers for showing the reminder alarm over the lock screen: a PendingIntent builder, a
 * readiness message, a small settings block that displays that message, and a shortcut to the
 * audible channel's settings page. ready walks its checks in a fixed order and returns the message
 * for the first one that fails, so the user sees one problem at a time. Both ready and
 * channelSettings call ReminderAlarm.channel before touching the "reminder_audible_v4" channel.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.ActivityOptions
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.LinearLayout

// Readiness checks and settings entry points for showing the reminder alarm over the lock screen.
object AlarmScreen {
    // PendingIntent whose creator allows the activity to be started from the background on newer platforms.
    fun pending(c: Context, request: Int, intent: Intent): PendingIntent {
        // Below API 35 no options bundle is built, so getActivity receives null.
        val opts = if (Build.VERSION.SDK_INT >= 35) {
            ActivityOptions.makeBasic().apply {
                if (Build.VERSION.SDK_INT >= 36) setPendingIntentCreatorBackgroundActivityStartMode(3 /* MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS */)
                else setPendingIntentCreatorBackgroundActivityStartMode(1 /* MODE_BACKGROUND_ACTIVITY_START_ALLOWED */)
            }.toBundle()
        } else null
        // FLAG_UPDATE_CURRENT makes a later call with the same request code refresh the extras of
        // the existing PendingIntent instead of creating a new one.
        return PendingIntent.getActivity(c, request, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, opts)
    }

    fun ready(c: Context): String {
        val m = c.getSystemService(NotificationManager::class.java)
        ReminderAlarm.channel(c)
        // The first failure wins. For example, with notifications on but the channel at default
        // importance, the second message is returned even if full-screen permission is also off. A
        // missing channel counts as importance 0.
        return if (!m.areNotificationsEnabled()) "اعلان‌های آسا خاموش است؛ آن را روشن کنید."
        else if ((m.getNotificationChannel("reminder_audible_v4")?.importance ?: 0) < NotificationManager.IMPORTANCE_HIGH) "در تنظیمات «هشدار یادآوری»، نمایش به‌صورت پنجرهٔ بازشو و اهمیت بالا را فعال کنید."
        else if (!LockReminderSettings.allowed(c)) "اجازهٔ نمایش تمام‌صفحه خاموش است؛ برای باز شدن هشدار روی قفل، آن را روشن کنید."
        else if (!Store(c).prefs.getBoolean("reminder.lockScreen", true)) "نمایش یادآوری روی قفل خاموش است."
        else "✓ دسترسی نمایش هشدار آماده است"
    }

    fun controls(parent: LinearLayout) {
        val c = parent.context
        // The text is computed once, when the block is built, so it does not change after the user
        // returns from settings.
        val status = Ui.text(c, ready(c), 15f, Ui.accent, true).apply { tag = "alarm-screen-readiness" }
        Ui.add(parent, status)
        Ui.add(parent, Ui.button(c, "تنظیم نمایش یادآوری روی قفل", Ui.sky) {
            c.startActivity(Intent(c, ReminderSettingsActivity::class.java))
        })
    }

    // Open the channel-specific settings page so the user can enable the audible channel.
    fun channelSettings(c: Context) {
        ReminderAlarm.channel(c)
        val intent = AndroidCompat.notificationSettings(c, "reminder_audible_v4")
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (c !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(intent)
    }
}
