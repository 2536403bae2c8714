/*
 * Opens the adhan screen or a reminder over the app only while one of its activities is in the
 * foreground and the device is on and unlocked. The foreground activity comes from lifecycle
 * callbacks and is held weakly, so a finished activity can still be collected. The last presented
 * token is remembered, so an alert is opened at most once per token. Resuming any ordinary
 * activity retries show() for the active alert.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.lang.ref.WeakReference

object AzanInApp : Application.ActivityLifecycleCallbacks {
    private var resumed = WeakReference<Activity?>(null)
    private var presented: String? = null

    fun show(c: Context, token: String) {
        if (Store(c).prefs.getString("azan.active.phase", null) == "prelude") return
        val a = resumed.get() ?: return
        if (a.isFinishing || a.isDestroyed || a is AzanAlertActivity || presented == token ||
            PrayerAlert(c, Store(c).prefs.getInt("azan.active.prayer", 2)).screen.not() ||
            !AzanEngine(c).current(token)) return
        val power = c.getSystemService(PowerManager::class.java)
        val keys = c.getSystemService(KeyguardManager::class.java)
        if (!power.isInteractive || keys.isKeyguardLocked) return
        try {
            a.startActivity(AzanNotifications.screenIntent(a, token))
            presented = token
            Diagnostics.record(c, "Adhan screen opened in foreground")
        } catch (e: Exception) {
            Diagnostics.record(c, "نمایش صفحهٔ اذان", e)
        }
    }

    override fun onActivityResumed(a: android.app.Activity) {
        resumed = WeakReference(a)
        when (a) {
            is AzanAlertActivity -> {
                // Recording the token shown by the alert activity itself stops show() from opening
                // it a second time after the user leaves it.
                presented = a.intent.getStringExtra("token")
                return
            }
        }
        Store(a).prefs.getString("azan.active", null)?.let { show(a, it) }
    }

    override fun onActivityPaused(a: android.app.Activity) {
        // Clearing only when the stored activity is this one keeps a late pause of the previous
        // activity from dropping a newer resumed one.
        if (resumed.get() == a) resumed.clear()
    }

    override fun onActivityDestroyed(a: android.app.Activity) {
        if (resumed.get() == a) resumed.clear()
    }

    fun showReminder(intent: Intent) {
        val a = resumed.get() ?: return
        if (a.isFinishing || a.isDestroyed) return
        val power = a.getSystemService(PowerManager::class.java)
        val keys = a.getSystemService(KeyguardManager::class.java)
        if (!power.isInteractive || keys.isKeyguardLocked) return
        runCatching { a.startActivity(intent) }
            .onFailure {
                Diagnostics.record(a, "صفحهٔ یادآور", it as? Exception)
            }
    }

    override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) = Unit
    override fun onActivityStarted(a: android.app.Activity) = Unit
    override fun onActivityStopped(a: android.app.Activity) = Unit
    override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) = Unit
}
