/*
 * Runs a timed Do Not Disturb session, preferring an automatic zen rule and falling back to
 * CompatMode. It records state in Store prefs ("armed", "backend", "rule", "compat.original",
 * "error") and guards each end time with an exact alarm and a backup alarm. start checks
 * permissions, ends any earlier session, then hands arm, activate, rollback and display steps to
 * Lifecycle.start. stop and recover read those same prefs to undo or resume the session, and any
 * failure goes to Diagnostics and, where shown, to the "error" pref and the widgets.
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
import android.os.SystemClock
import android.service.notification.Condition
import java.util.UUID

/**
 * Store, NotificationManager and AlarmManager are fetched once per engine, so each engine instance
 * works on one shared prefs view.
 */
class SilentEngine(val context: Context) {
    val store = Store(context)
    val nm = context.getSystemService(NotificationManager::class.java)
    val alarms = context.getSystemService(AlarmManager::class.java)

    fun access() = nm.isNotificationPolicyAccessGranted
    /**
     * Below API 31 exact alarms need no permission; from 31 on, the AlarmManager grant decides.
     */
    fun exact() = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()
    /**
     * Every rule state change uses this one URI as the condition id, so the state set later
     * matches the condition the rule was created with.
     */
    private fun condition(on: Boolean) = Condition(
        Uri.parse("condition://${context.packageName}/timer"), "آسا",
        if (on) Condition.STATE_TRUE else Condition.STATE_FALSE
    )

    /**
     * Each action gets a fixed request code (STOP uses 703). FLAG_UPDATE_CURRENT swaps in the
     * latest token extra on an existing PendingIntent, and because PendingIntent matching ignores
     * extras, a call with an empty token still finds the same alarm to cancel.
     */
    private fun pending(action: String, token: String = ""): PendingIntent = PendingIntent.getBroadcast(
        context,
        if (action == "EXPIRE") 701 else if (action == "BACKUP") 702 else 703,
        Intent(context, ActionReceiver::class.java).setAction(action).putExtra("token", token),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Logs the message with its code and returns it to the caller, e.g. code "P01" gives
     * "<message> (P01)".
     */
    private fun rejected(code: String, message: String, cause: Exception? = null): String {
        val full = "$message ($code)"
        Diagnostics.record(context, full, cause)
        try {
            // The error is stored only when no session exists or the session is not armed, so a
            // rejected request does not put an error over a running timer. A failed write is
            // swallowed so the caller still gets the message.
            if (store.session() == null || !store.prefs.getBoolean("armed", false))
                store.prefs.edit().putString("error", full).commit()
        } catch (_: Exception) {
        }
        refreshWidgets()
        return full
    }

    /**
     * Returns null on success, otherwise the user-facing message that was also logged.
     */
    fun start(preset: Preset): String? {
        try {
            if (!access()) return rejected("P01", "دسترسی «مزاحم نشویم» خاموش است؛ آن را برای آسا فعال کنید.")
            if (!exact()) return rejected("P02", "دسترسی «هشدارها و یادآوری‌ها» خاموش است؛ آن را برای آسا فعال کنید.")
        } catch (exception: Exception) {
            return rejected(
                "P00",
                "خواندن وضعیت دسترسی‌ها انجام نشد؛ گزارش وضعیت را ببینید.",
                exception
            )
        }
        try {
            // This call only validates the minutes: it throws on a bad value, which maps to T00
            // before any state is touched.
            Core.duration(preset.minutes)
        } catch (exception: Exception) {
            return rejected("T00", "مدت سایلنت معتبر نیست؛ زمان را ویرایش کنید.", exception)
        }
        // A previous session or leftover DND state must be ended before a new one starts
        val compatShell = store.prefs.contains("compat.original")
        // stop must succeed first. Otherwise a stale rule or compat snapshot could outlive the new
        // session and leave DND stuck.
        if ((store.session() != null || store.prefs.contains("rule") || compatShell) && !stop())
            return rejected("S01", "پایان حالت قبلی تأیید نشد. گزارش وضعیت و مزاحم نشویم گوشی را بررسی کنید.")
        // The lambdas update stage as they go, so after a failure it names the last step reached
        // and picks the error code below.
        var stage = "ذخیره و زمان‌بندی"
        val duration = Core.duration(preset.minutes)
        // The end time is kept both as wall-clock and as elapsedRealtime, and the boot marker lets
        // recover detect a reboot.
        val session = Session(
            UUID.randomUUID().toString(), preset.id, preset.title, preset.sleep, duration,
            System.currentTimeMillis() + duration, SystemClock.elapsedRealtime() + duration, store.boot()
        )
        // Writes backend "rule" and saves the rule id right after creation, so removeRule and stop
        // can find the rule even if enabling it fails. The rule is created with a false condition
        // and only then switched to true.
        fun activateRule(rulePreset: Preset) {
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            stage = "ثبت حالت اختصاصی"
            check(
                store.prefs.edit()
                    .putString("backend", "rule")
                    .commit()
            )
            // A null id from the platform is turned into an exception so the fallback path below
            // runs.
            val id = nm.addAutomaticZenRule(DndRules29.create(context, rulePreset, condition(false).id))
                ?: error("اندروید شناسهٔ حالت را برنگرداند")
            check(store.prefs.edit().putString("rule", id).commit())
            stage = "فعال‌سازی حالت اختصاصی"
            nm.setAutomaticZenRuleState(id, condition(true))
        }
        // Only the result fields started, displayFailure, failure and rollbackFailure are read
        // here to tell the outcomes apart.
        val result = Lifecycle.start(
            arm = {
                store.save(session)
                check(
                    store.prefs.edit()
                        .putBoolean("sessionWhitelist", preset.whitelist)
                        .putString("backend", "rule")
                        .putBoolean("armed", false)
                        .remove("error")
                        .commit()
                )
                schedule(session)
                check(
                    store.prefs.edit()
                        .putBoolean("armed", true)
                        .commit()
                )
            },
            activate = {
            // Prefer the automatic zen rule; fall back to the compat mode where it is unavailable or fails
            val compat = CompatMode(context)
            val preferCompat = store.prefs.getBoolean(
                "preferCompat",
                android.os.Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            )
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before API 29 the automatic zen rule path is not used, so compat mode is the
                // only path.
                stage = "فعال‌سازی روش سازگار"
                compat.start(preset.whitelist)
            } else if (preferCompat && compat.canStart()) {
                stage = "فعال‌سازی روش سازگار"
                try {
                    compat.start(preset.whitelist)
                } catch (exception: Exception) {
                    Diagnostics.record(context, stage, exception)
                    // A half-applied compat change is restored before the rule path runs, so the
                    // two methods never overlap.
                    stage = "بازگردانی روش سازگار پیش از جایگزینی"
                    compat.restore()
                    // If access was revoked mid-start, this throws and the start fails instead of
                    // trying the rule.
                    check(access()) { "دسترسی مزاحم نشویم در حین فعال‌سازی لغو شد" }
                    Diagnostics.record(
                        context,
                        "روش سازگار بازگردانی شد؛ تلاش با حالت اختصاصی"
                    )
                    activateRule(preset)
                }
            } else {
                try {
                    activateRule(preset)
                } catch (exception: Exception) {
                    Diagnostics.record(context, stage, exception)
                    // A rule left over from the failed attempt is removed before compat takes
                    // over. If compat cannot start, the original exception goes to Lifecycle.
                    removeRule()
                    if (access() && compat.canStart()) {
                        stage = "فعال‌سازی روش جایگزین"
                        compat.start(preset.whitelist)
                    } else throw exception
                }
            }
                Diagnostics.record(
                    context,
                    "شروع موفق: ${store.prefs.getString("backend", "rule")}"
                )
            },
            rollback = { rollbackStart() },
            display = {
                notifySession(session)
                Widgets.updateAll(context)
            }
        )
        // A display failure still counts as a started session: DND and the alarms are live, so
        // only the log records it.
        if (result.started) {
            result.displayFailure?.let {
                Diagnostics.record(
                    context,
                    "نمایش اعلان یا ویجت؛ تایمر فعال مانده",
                    it
                )
            }
            return null
        }
        Diagnostics.record(context, stage, result.failure)
        result.rollbackFailure?.let {
            Diagnostics.record(
                context,
                "بازگردانی پس از خطا",
                it
            )
        }
        // Example: if activateRule throws while registering the rule, stage still holds that
        // step's label and the code is D01. A failure in arm leaves the initial label, which gives
        // T01.
        val code = when (stage) {
            "ذخیره و زمان‌بندی" -> "T01"
            "ثبت حالت اختصاصی" -> "D01"
            else -> "D02"
        }
        val message = buildString {
            append("شروع انجام نشد ($code: $stage). ")
            append("جزئیات در «گزارش وضعیت» تنظیمات است.")
            // When rollback also failed, DND may still be on, so the message asks the user to turn
            // it off by hand.
            if (result.rollbackFailure != null) {
                append(" برای اطمینان، مزاحم نشویم را دستی خاموش کنید.")
            }
        }
        store.prefs.edit().putString("error", message).commit()
        refreshWidgets()
        return message
    }

    /**
     * The rule is set to false before removal on API 29+. The pref is cleared even when the
     * platform no longer knows the id. A failed removal or commit throws and leaves the id stored
     * for a later retry.
     */
    private fun removeRule() {
        val id = store.prefs.getString("rule", null) ?: return
        if (nm.getAutomaticZenRule(id) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                nm.setAutomaticZenRuleState(id, condition(false))
            check(nm.removeAutomaticZenRule(id)) { "حذف حالت قبلی تأیید نشد" }
        }
        check(store.prefs.edit().remove("rule").commit())
    }

    /**
     * Clears "armed" first, then undoes in the reverse order of setup. Exceptions are not caught
     * here, so they reach Lifecycle.start.
     */
    private fun rollbackStart() {
        store.prefs.edit().putBoolean("armed", false).commit()
        removeRule()
        if (store.prefs.contains("compat.original")) CompatMode(context).restore()
        cancelAlarms()
        store.clearSession()
        store.prefs.edit().remove("backend").commit()
    }

    private fun refreshWidgets() {
        try {
            Widgets.updateAll(context)
        } catch (exception: Exception) {
            Diagnostics.record(context, "نمایش ویجت", exception)
        }
    }

    /**
     * The deadline is rebuilt from the remaining time rather than s.endElapsed, so it stays right after
     * elapsedRealtime restarts. For example, with 25 minutes left the exact alarm is at
     * now+1,500,000 ms and the backup at now+1,560,000 ms.
     */
    fun schedule(s: Session) {
        val due = SystemClock.elapsedRealtime() + store.remaining(s)
        // Inexact backup alarm one minute after the expiry, in case the exact one is not delivered
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due + 60_000, pending("BACKUP", s.token))
        if (exact()) alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, pending("EXPIRE", s.token))
    }
    /**
     * Cancels by action alone, so it clears alarms scheduled for any session token.
     */
    private fun cancelAlarms() {
        alarms.cancel(pending("EXPIRE"))
        alarms.cancel(pending("BACKUP"))
    }

    /**
     * Returns false and keeps the stored session if any step fails, so a later recover or stop can
     * retry.
     */
    fun stop(): Boolean {
        try {
            // Clearing "armed" first makes recover treat the session as inactive even if the rest
            // fails.
            check(store.prefs.edit().putBoolean("armed", false).commit())
            if (store.prefs.contains("rule") || store.prefs.contains("compat.original")) {
                // Touching DND needs policy access, so a revoked grant fails the stop instead of
                // leaving prefs out of step with the device.
                check(access()) { "دسترسی مزاحم نشویم لغو شده است" }
                removeRule()
                if (store.prefs.contains("compat.original"))
                    CompatMode(context).restore()
            }
            cancelAlarms()
            store.clearSession()
            store.prefs.edit().remove("backend").commit()
            Diagnostics.record(context, "پایان تایمر و بازگردانی موفق")
        } catch (exception: Exception) {
            Diagnostics.record(context, "پایان تایمر", exception)
            store.prefs.edit()
                .putString(
                    "error",
                    "پایان خودکار تأیید نشد؛ گزارش وضعیت را ببینید و مزاحم نشویم گوشی را بررسی کنید."
                )
                .commit()
            notifyProblem()
            refreshWidgets()
            return false
        }
        try {
            // Ids 1 and 2 are the session and problem notifications posted below.
            nm.cancel(1)
            nm.cancel(2)
        } catch (exception: Exception) {
            Diagnostics.record(context, "حذف اعلان", exception)
        }
        refreshWidgets()
        return true
    }

    /**
     * Reconciles the stored session with the device, e.g. after a reboot or an alarm, and either
     * stops it or re-arms alarms and the notification.
     */
    fun recover() {
        val s = store.session()
        if (s == null) {
            refreshWidgets()
            return
        }
        // A missing "armed" flag counts as armed; only zero time left or an explicit false ends
        // the session here.
        val active = store.remaining(s) != 0L && store.prefs.getBoolean("armed", true)
        if (!active) {
            stop()
            return
        }
        try {
            if (store.prefs.getString(
                    "backend",
                    "rule"
                ) == "rule" && access()
            ) {
                val id = store.prefs.getString("rule", null)
                if (id == null) {
                    stop()
                    return
                }
                // If the rule was deleted or disabled outside the app, the session is ended rather
                // than resumed.
                if (nm.getAutomaticZenRule(id)?.isEnabled != true) {
                    stop()
                    return
                }
                // After a reboot (boot marker changed) the rule's condition is asserted again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && s.boot != store.boot()) {
                    nm.setAutomaticZenRuleState(id, condition(true))
                }
            }
            // In compat mode, a filter back at ALL means DND was turned off elsewhere, so the
            // session ends.
            if (store.prefs.getString(
                    "backend",
                    "rule"
                ) == "compat" &&
                nm.currentInterruptionFilter == android.app.NotificationManager.INTERRUPTION_FILTER_ALL
            ) {
                stop()
                return
            }
            val remaining = store.remaining(s)
            // The end times are rebuilt from the remaining time, e.g. 600,000 ms left gives
            // endElapsed = now + 600,000, which stays right after elapsedRealtime restarts.
            val renewed = s.copy(
                endElapsed = SystemClock.elapsedRealtime() + remaining,
                endWall = System.currentTimeMillis() + remaining,
                boot = store.boot()
            )
            store.save(renewed)
            schedule(renewed)
            try {
                // A notification failure is logged alone, so the session, already saved and
                // scheduled, stays active.
                notifySession(renewed)
            } catch (exception: Exception) {
                Diagnostics.record(context, "بازیابی اعلان", exception)
            }
        } catch (exception: Exception) {
            // Any other failure leaves the session stored and posts the problem notification.
            Diagnostics.record(context, "بازیابی تایمر", exception)
            notifyProblem()
        }
        refreshWidgets()
    }

    /**
     * Called before every post. Creating a channel that already exists keeps it, so repeat calls
     * are harmless.
     */
    private fun channel() {
        val c = NotificationChannel("timer", L.tr(context, "زمان باقی‌مانده"), NotificationManager.IMPORTANCE_LOW)
        c.description = "تایمر سایلنت و دکمه پایان زودتر"
        c.setSound(null, null)
        c.enableVibration(false)
        nm.createNotificationChannel(c)
    }

    private fun open() = PendingIntent.getActivity(
        context,
        50,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * setWhen is the wall-clock end, and the countdown chronometer shows the time left from it.
     * Without the whitelist the text gives the full duration, e.g. 1,500,000 ms shows 25 minutes.
     */
    fun notifySession(s: Session) {
        try {
            channel()
            nm.notify(
                1,
                AndroidCompat.notification(context, "timer")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.tr(context, "${s.title} • سایلنت فعال"))
                    .setContentText(L.tr(context, if (store.prefs.getBoolean("sessionWhitelist", false)) "تماس مجاز: مخاطبان ستاره‌دار" else "پایان خودکار پس از ${Core.fa(s.duration / 60_000)} دقیقه"))
                    .setWhen(System.currentTimeMillis() + store.remaining(s))
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(open())
                    .setCategory(Notification.CATEGORY_STOPWATCH)
                    .addAction(Notification.Action.Builder(null, L.tr(context, "پایان سایلنت"), pending("STOP", s.token)).build())
                    .build()
            )
        } catch (_: SecurityException) {
        }
    }

    /**
     * Posts under id 2 so it does not replace the session notification (id 1). Any failure is
     * ignored because this runs on error paths.
     */
    fun notifyProblem() {
        try {
            channel()
            nm.notify(
                2,
                AndroidCompat.notification(context, "timer")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.tr(context, "دسترسی آسا را بررسی کنید"))
                    .setContentText(L.tr(context, "برای خروج از سایلنت، تنظیمات مزاحم نشویم را بررسی کنید."))
                    .setContentIntent(open())
                    .setAutoCancel(true)
                    .build()
            )
        } catch (_: Exception) {
        }
    }
}
