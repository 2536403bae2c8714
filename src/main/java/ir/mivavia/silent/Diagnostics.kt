/*
 * Keeps two rolling text logs in the Store preferences and builds a troubleshooting report from
 * them. record() appends a second-stamped step line under "diagnostics", adding the exception
 * class, its message and the first stack frame inside the app package when an error is given.
 * widget() appends a millisecond-stamped line under "widgetTrace". Both logs keep only their
 * newest 8000 characters. report() reads both logs back after a snapshot of device, permission,
 * DND, adhan, notification, audio and power state.
 */
package ir.mivavia.silent

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.UserManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Diagnostics {
    // Separate trace of widget events, kept to the last 8000 characters.
    fun widget(context: Context, message: String) {
        try {
            val prefs = Store(context).prefs
            // Locale.US fixes the digits and pattern regardless of the device locale, so trace
            // lines stay comparable.
            val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " | " + message
            // The message is appended after a newline and takeLast(8000) then drops the oldest
            // characters, which can cut the first remaining line. For example, 7990 stored
            // characters plus a 30-character line gives 8021, so the first 21 are removed. On the
            // first call the default "" leaves a leading newline.
            prefs.edit().putString("widgetTrace", (prefs.getString("widgetTrace", "") + "\n" + line).takeLast(8000)).apply()
        } catch (e: Exception) {
        }
    }

    fun record(context: Context, step: String, error: Exception? = null) {
        // Any exception while building or storing the entry is swallowed, so logging cannot break
        // the calling code.
        try {
            val prefs = Store(context).prefs
            // When error is null the whole suffix collapses to "" through orEmpty(). If no frame
            // belongs to the app package, the " @ frame" part is also empty.
            val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " | $step" + error?.let {
                " | ${it.javaClass.simpleName}: ${it.message ?: "no message"}" +
                    it.stackTrace.firstOrNull { frame -> frame.className.startsWith("ir.mivavia.silent.") }?.let { " @ $it" }.orEmpty()
            }.orEmpty()
            // Written with commit(), not apply(), so the entry is stored synchronously.
            prefs.edit().putString("diagnostics", (prefs.getString("diagnostics", "") + "\n" + line).takeLast(8000)).commit()
            // Only failures reach Logcat, and only as step plus exception class, without the
            // message.
            if (error != null) Log.e("ASA", "$step | ${error.javaClass.simpleName}")
        } catch (e: Exception) {
        }
    }

    fun report(context: Context): String {
        // Wraps each probe so a throwing query prints "unavailable (ClassName)" instead of
        // aborting the report. A null result prints as "null".
        fun value(block: () -> Any?): String = try {
            block().toString()
        } catch (error: Exception) {
            "unavailable (${error.javaClass.simpleName})"
        }
        // One engine instance supplies the permission checks, the notification manager and the
        // store used by most lines below.
        val e = SilentEngine(context)
        return buildString {
            append("ASA ").append(value { context.packageManager.getPackageInfo(context.packageName, 0).versionName }).appendLine()
            appendLine("${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            appendLine("Package: ${context.packageName} / target ${context.applicationInfo.targetSdkVersion}")
            appendLine("DND permission: ${value { e.access() }}")
            appendLine("Exact alarm permission: ${value { e.exact() }}")
            appendLine("Backend: ${e.store.prefs.getString("backend", "none")}")
            appendLine("DND filter: ${value { e.nm.currentInterruptionFilter }} (1=off, 2=priority, 3=none, 4=alarms)")
            // If the preference is unset, this shows the default it would take: true only when the
            // manufacturer matches one fixed name, ignoring case.
            appendLine("Prefer compatibility: ${e.store.prefs.getBoolean("preferCompat", Build.MANUFACTURER.equals("samsung", true))}")
            appendLine("Active timer: ${e.store.session() != null}")
            appendLine("Armed: ${e.store.prefs.getBoolean("armed", false)}")
            // Reports only whether these keys exist, not their contents.
            appendLine("Saved rule: ${e.store.prefs.contains("rule")} / policy recovery: ${e.store.prefs.contains("compat.original")}")
            // Timestamps print as raw longs, and 0 is the fallback when the key is absent.
            appendLine("Adhan enabled: ${AzanPrefs(context).enabled} / next: ${e.store.prefs.getLong("azan.next.at", 0)} / full screen: ${value { LockReminderSettings.allowed(context) }}")
            appendLine("Adhan error: ${e.store.prefs.getString("azan.error", "none")}")
            appendLine("Prelude next: ${e.store.prefs.getLong("azan.prelude.at", 0)} / prayer: ${e.store.prefs.getLong("azan.prelude.prayerAt", 0)} / phase: ${e.store.prefs.getString("azan.active.phase", "none")}")
            appendLine("Pre-adhan reminders: ${value { PreAdhanReminders(context).scheduled() }} / error: ${e.store.prefs.getString("azan.reminder.error", "none")}")
            appendLine("News auto: ${NewsRefresh.enabled(context)} / interval: ${NewsRefresh.minutes(context)} min")
            appendLine("Adhan readiness: ${value { AzanEngine(context).readiness() }}")
            appendLine("Adhan selected: ${AzanPrefs(context).selected} / audio: ${AzanPrefs(context).voice} / screen: ${AzanPrefs(context).screen}")
            appendLine("Adhan last: ${e.store.prefs.getString("azan.last", "none")} / flash until: ${e.store.prefs.getLong("azan.flash.end", 0)}")
            appendLine("Adhan track: ${AzanPrefs(context).track} / chime: ${AzanPrefs(context).chime} / salawat: ${AzanPrefs(context).salawat}")
            // If the channel does not exist, the safe call yields null and the lock visibility
            // prints "null".
            appendLine("Adhan notification enabled: ${value { e.nm.areNotificationsEnabled() }} / channel importance: ${value { AndroidCompat.importance(e.nm, "azan_alarm_v1") }} / lock visibility: ${value { e.nm.getNotificationChannel("azan_alarm_v1")?.lockscreenVisibility }}")
            appendLine("Alarm volume: ${value { context.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM) }} / max: ${value { context.getSystemService(AudioManager::class.java).getStreamMaxVolume(AudioManager.STREAM_ALARM) }}")
            appendLine("Interactive: ${value { context.getSystemService(PowerManager::class.java).isInteractive }} / keyguard: ${value { context.getSystemService(KeyguardManager::class.java).isKeyguardLocked }} / unlocked since boot: ${value { context.getSystemService(UserManager::class.java).isUserUnlocked }}")
            appendLine("Background restricted: ${value { AndroidCompat.backgroundRestricted(context) }} / battery exempt: ${value { context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName) }}")
            appendLine("Last error: ${e.store.prefs.getString("error", "none")}")
            // Fixed text in the report, not read from any setting.
            appendLine("Tap timeout: 3000 ms after LAST tap")
            appendLine()
            // When no entry has ever been recorded, a fixed placeholder text prints instead.
            appendLine(e.store.prefs.getString("diagnostics", "هنوز خطایی ثبت نشده است."))
            appendLine()
            appendLine("Widget events:")
            // append rather than appendLine, so the report ends without a trailing newline.
            append(e.store.prefs.getString("widgetTrace", "هنوز ضربه\u200cای ثبت نشده است."))
        }
    }
}
