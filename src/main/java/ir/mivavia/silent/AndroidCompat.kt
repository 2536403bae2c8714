/*
 * Wraps platform calls that differ by API level behind one method each, so callers never check
 * Build.VERSION themselves. The methods share no state and need no call order. startService and
 * notification call the API 26 forms directly with no version check.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

/** The calls whose form depends on the Android version (26 and later). */
object AndroidCompat {
    /**
     * The builder is bound to the channel id. That channel has to be created on the
     * NotificationManager before the notification is posted.
     */
    fun notification(c: Context, channel: String): Notification.Builder = Notification.Builder(c, channel)

    /** A missing channel counts as IMPORTANCE_NONE. */
    fun importance(nm: NotificationManager?, channel: String): Int =
        nm?.getNotificationChannel(channel)?.importance ?: NotificationManager.IMPORTANCE_NONE

    /** Shows the activity over the lock screen and turns the screen on, or stops doing so. */
    fun lockScreen(activity: Activity, show: Boolean) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases get the same
        // effect through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(show)
            activity.setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            // The same flag set is added or cleared, so calling with false undoes an earlier call
            // with true.
            if (show) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
        }
    }

    fun startService(c: Context, intent: Intent) {
        // A service started this way has to call startForeground soon after it starts, for example
        // through foreground below.
        c.startForegroundService(intent)
    }

    fun foreground(service: Service, id: Int, notification: Notification, type: Int) {
        // The foreground service type argument exists only from API 29. Older releases take no
        // type.
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notification, type)
        else service.startForeground(id, notification)
    }

    /**
     * Before API 28 there is no single location switch, so location counts as on when either the
     * GPS or the network provider is enabled.
     */
    fun locationEnabled(lm: LocationManager): Boolean =
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * Opens the system settings page for this one channel of this package.
     */
    fun notificationSettings(c: Context, channel: String): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)

    /**
     * Below API 28 the restriction query does not exist, so the result is false.
     */
    fun backgroundRestricted(c: Context): Boolean =
        Build.VERSION.SDK_INT >= 28 && c.getSystemService(ActivityManager::class.java).isBackgroundRestricted
}
