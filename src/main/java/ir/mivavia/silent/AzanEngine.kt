/*
 * Schedules, delivers and tears down the adhan alarm, keeping its state in shared preferences.
 * `reschedule` picks the next selected prayer through `AzanPlan`, stores its token, time and
 * prayer under the "azan.next" keys, and arms `AlarmManager` with a broadcast to `AzanReceiver`.
 * `receive` accepts a broadcast only when its extras match the stored keys. It then consumes them,
 * schedules the following prayer and starts the notification, playback service, flash, in-app
 * screen and widgets. A running alert lives under the "azan.active" keys until `completed` or
 * `dismiss` clears it. Test alarms use separate "azan.test" keys and request code 831, so they
 * never replace the real alarm.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.util.UUID

class AzanEngine(val c: Context) {
    val prefs = AzanPrefs(c)
    private val p = prefs.p
    private val alarms = c.getSystemService(AlarmManager::class.java)
    /**
     * Returns null when the feature is off; otherwise `AzanPlan` searches from `now` in the
     * calendar's zone over the selected prayers.
     */
    fun next(now: Long = System.currentTimeMillis()): AzanMoment? {
        if (!prefs.enabled) return null
        val data = CalendarData(c)
        return AzanPlan.next(now, data.zone(), prefs.selected, data::prayers)
    }
    /**
     * Yields the next moment paired with the minutes left. It returns null if countdown is off,
     * there is no next prayer, or `AzanPlan.countdown` rejects the lead time.
     */
    fun countdown(now: Long = System.currentTimeMillis()): Pair<AzanMoment, Int>? {
        if (!prefs.enabled || !prefs.countdown) return null
        val moment = next(now) ?: return null
        val minutes = AzanPlan.countdown(now, moment, prefs.lead) ?: return null
        return moment to minutes
    }
    /**
     * Extras are not part of `PendingIntent` matching, so calling `pending(false)` with defaults
     * still finds and cancels an alarm armed with real extras. `FLAG_UPDATE_CURRENT` overwrites
     * those extras when re-arming.
     */
    private fun pending(test: Boolean, token: String = "", at: Long = 0L, prayer: Int = 0) =
        PendingIntent.getBroadcast(c, if (test) 831 else 830, Intent(c, AzanReceiver::class.java)
            .setAction(if (test) "AZAN_TEST" else "AZAN_DUE").putExtra("token", token).putExtra("at", at)
            .putExtra("prayer", prayer), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    @JvmOverloads
    fun reschedule(now: Long = System.currentTimeMillis(), invalidate: Boolean = false) {
        // Sunrise and prelude scheduling are wrapped so their failures are only logged and adhan
        // scheduling still runs.
        runCatching { SunriseAlarm.schedule(c, now, invalidate) }
            .onFailure { Diagnostics.record(c, "زمان‌بندی طلوع", it as? Exception) }
        PreAdhanReminders(c).reschedule(now, invalidate)
        runCatching { PreludeEngine(c).reschedule(now, invalidate) }
            .onFailure { Diagnostics.record(c, "زمان‌بندی دعای پیش از اذان: ${it.javaClass.simpleName}") }
        try {
            // Without alerts or blink, or without `CombinedContent.exact`, the alarm is cancelled
            // and its token and time dropped, so `receive` rejects any late broadcast.
            if (!prefs.enabled || (!prefs.alerts && !prefs.blink) ||
                !CombinedContent.exact(c)) { alarms.cancel(pending(false))
                p.edit().remove("azan.next.token").remove("azan.next.at").apply(); return }
            val previousAt = p.getLong("azan.next.at", 0L)
            val previousPrayer = p.getInt("azan.next.prayer", -1)
            val previousToken = p.getString("azan.next.token", null)
            // This path runs when the stored alarm's time has passed but `AzanPlan.timely` still
            // accepts it. The alarm is re-armed with its old token so `receive`'s token check
            // passes. Example: previousAt = now − 2000 gives delivery at now + 500 with extras
            // still carrying previousAt.
            if (!invalidate && previousToken != null && previousPrayer in prefs.selected &&
                AzanPlan.timely(now, previousAt)) {
                // The saved alarm is already due: hand it back to AlarmManager right away
                arm(AzanMoment(previousPrayer, previousAt), previousToken, now + 500)
                Diagnostics.record(c, "Adhan due handed to AlarmManager: prayer=$previousPrayer " +
                    "delayMs=${now - previousAt}"); return
            }
            // No upcoming prayer: clear everything as in the disabled branch.
            val moment = next(now) ?: run { alarms.cancel(pending(false))
                p.edit().remove("azan.next.token").remove("azan.next.at").apply(); return }
            // The token is reused only for an unchanged moment. Any change or `invalidate` mints a
            // new UUID, so broadcasts armed earlier no longer match in `receive`.
            val token = if (invalidate || previousAt != moment.at || previousPrayer != moment.prayer ||
                previousToken == null) UUID.randomUUID().toString() else previousToken
            // `commit` is synchronous, and a false result throws into the catch below. The alarm
            // is therefore never armed without its token on disk.
            check(p.edit().putString("azan.next.token", token).putLong("azan.next.at", moment.at)
                .putInt("azan.next.prayer", moment.prayer).commit())
            arm(moment, token, moment.at)
            // Logs only when the schedule actually changed, not on every routine reschedule.
            if (invalidate || token != previousToken) Diagnostics.record(c,
                "Adhan scheduled: prayer=${moment.prayer} at=${Instant.ofEpochMilli(moment.at)} " +
                "zone=${CalendarData(c).zone()} alarmClock=${prefs.alerts}")
        } catch (e: Exception) {
            // Any failure leaves no armed alarm and no stored token, plus an error message the
            // settings screen can show.
            runCatching { alarms.cancel(pending(false)) }
            p.edit().remove("azan.next.token").remove("azan.next.at").commit()
            Diagnostics.record(c, "زمان‌بندی اذان", e)
            p.edit().putString("azan.error", "زمان‌بندی اذان انجام نشد؛ اجازهٔ هشدارها را بررسی کنید.")
                .apply()
        }
    }
    /**
     * `delivery` can differ from `moment.at`, but the extras always carry `moment.at` to match the
     * stored time. Alarm-clock mode uses the settings activity as the show intent; otherwise the
     * alarm is a non-wakeup RTC exact alarm.
     */
    private fun arm(moment: AzanMoment, token: String, delivery: Long) {
        if (prefs.alerts) alarms.setAlarmClock(AlarmManager.AlarmClockInfo(delivery, settingsPending()),
            pending(false, token, moment.at, moment.prayer))
        else alarms.setExact(AlarmManager.RTC, delivery, pending(false, token, moment.at, moment.prayer))
    }
    /**
     * Clears the test alarm and the last-delivered markers so a prayer whose time shifted can fire
     * again. It ends any active alert, then reschedules with fresh tokens.
     */
    @JvmOverloads
    fun clockChanged(now: Long = System.currentTimeMillis()) {
        alarms.cancel(pending(true))
        p.edit().remove("azan.test.token").remove("azan.test.at").remove("azan.last")
            .remove("azan.prelude.last").commit()
        PreAdhanReminders(c).clockChanged()
        dismiss(); AzanFlash.clear(c)
        Diagnostics.record(c, "System time changed: now=${Instant.ofEpochMilli(now)} " +
            "zone=${CalendarData(c).zone()}")
        reschedule(now, true)
    }
    private fun settingsPending(): PendingIntent =
        PendingIntent.getActivity(c, 833, Intent(c, AzanSettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * The first matching condition wins: feature switches first, then exact-alarm permission, then
     * notification channels, screen and audio policy. The last two branches report success from
     * stored schedules.
     */
    fun readiness(): String = when {
        !prefs.enabled -> "امکانات اذان خاموش است"; prefs.selected.isEmpty() -> "حداقل یک وقت نماز را انتخاب کنید"
        !prefs.alerts && !PreAdhanReminders(c).enabled() ->
            "فقط نمایش ویجت فعال است؛ صدا، صفحه یا یادآور قبل از اذان را روشن کنید"
        !CombinedContent.exact(c) -> "اجازهٔ زمان‌بندی دقیق خاموش است؛ اذان زمان‌بندی نشده است"
        else -> { AzanNotifications.channels(c)
            val notifications = c.getSystemService(android.app.NotificationManager::class.java)
            when {
                !notifications.areNotificationsEnabled() || AndroidCompat.importance(notifications, "azan_alarm_v1") ==
                    android.app.NotificationManager.IMPORTANCE_NONE -> "اعلان اذان خاموش است؛ اجازهٔ اعلان را فعال کنید"
                PreAdhanReminders(c).enabled() && AndroidCompat.importance(notifications, "reminder_audible_v4") ==
                    android.app.NotificationManager.IMPORTANCE_NONE -> "اعلان یادآور قبل از اذان خاموش است؛ آن را در تنظیمات اعلان گوشی روشن کنید"
                prefs.anyScreen && !LockReminderSettings.allowed(c) ->
                    "نمایش تمام‌صفحه مجاز نیست؛ اعلان معمولی نمایش داده می‌شود"
                prefs.anyScreen && AndroidCompat.importance(notifications, "azan_alarm_v1") <
                    android.app.NotificationManager.IMPORTANCE_HIGH ->
                    "اعلان اذان روی حالت کم‌اهمیت است؛ برای صفحهٔ قفل، حالت هشدار را فعال کنید"
                prefs.anyAudio && !PrayerAudioPolicy.allowed(c) ->
                    "اذان زمان‌بندی می‌شود؛ در حالت بی‌صدا، لرزش، مزاحم نشوید یا صدای رسانهٔ صفر، صوت اذان پخش نمی‌شود."
                !prefs.alerts && PreAdhanReminders(c).scheduled().isNotEmpty() ->
                    "✓ یادآورهای قبل از اذان زمان‌بندی شده‌اند"
                p.getLong("azan.next.at", 0L) > 0L -> "✓ اذان بعدی زمان‌بندی شده است"
                else -> "اذان زمان‌بندی نشده است؛ مجوزها را بررسی کنید"
            }
        }
    }
    /**
     * Applies a settings change. Flash stops if blink or the feature is off. An active alert is
     * dismissed if its prayer was deselected or lost alerts, or only its playback stops if audio
     * was turned off. Everything is then rescheduled with new tokens.
     */
    fun changed() {
        if (!prefs.enabled || !prefs.blink) AzanFlash.clear(c)
        if (!prefs.enabled) { alarms.cancel(pending(true))
            p.edit().remove("azan.test.token").commit(); dismiss() }
        else { val active = p.getInt("azan.active.prayer", -1)
            if (active >= 0 && (active !in prefs.selected || !PrayerAlert(c, active).alerts)) dismiss()
            else if (!prefs.anyAudio || active >= 0 && !PrayerAlert(c, active).audio)
                c.stopService(Intent(c, AzanPlaybackService::class.java))
        }
        reschedule(invalidate = true); CalendarRefresh.schedule(c)
        Widgets.updateAll(c)
    }
    /**
     * `require` throws `IllegalArgumentException` with a user-facing message. `first` throws if no
     * selected prayer has alerts.
     */
    fun test() {
        require(CombinedContent.exact(c)) { "برای آزمایش، اجازهٔ هشدارها و یادآورها را فعال کنید." }
        require(prefs.alerts) { "نمایش صفحه یا یکی از صداها را روشن کنید." }
        // The test fires 15 seconds from now as an alarm clock.
        val token = UUID.randomUUID().toString(); val at = System.currentTimeMillis() + 15_000
        check(p.edit().putString("azan.test.token", token).putLong("azan.test.at", at).commit())
        val info = AlarmManager.AlarmClockInfo(at, settingsPending())
        prefs.selected.first { PrayerAlert(c, it).alerts }
            .let { alarms.setAlarmClock(info, pending(true, token, at, it)) }
    }
    fun receive(intent: Intent, now: Long = System.currentTimeMillis()) {
        val test = intent.action == "AZAN_TEST"; val prefix = if (test) "azan.test" else "azan.next"
        val token = intent.getStringExtra("token") ?: return; val at = intent.getLongExtra("at", 0)
        // Missing stored time reads as -1 while a missing extra reads as 0, so a broadcast without
        // a stored alarm never matches.
        if (token != p.getString("$prefix.token", null) || at != p.getLong("$prefix.at", -1)) return
        val prayer = intent.getIntExtra("prayer", -1)
        if (prayer !in AzanPlan.prayers || !test && prayer != p.getInt("azan.next.prayer", -1)) return
        // Early delivery: re-arm without consuming the token.
        if (now < at) { reschedule(now); return }
        // Removing the token before `reschedule` keeps a real alarm out of its due-alarm branch,
        // which needs a stored token, so the following prayer is armed instead.
        check(p.edit().remove("$prefix.token").remove("$prefix.at").commit())
        // Late or no-longer-wanted deliveries are dropped only after the next alarm is armed.
        reschedule(now); if (!AzanPlan.timely(now, at) || !test && (!prefs.enabled || prayer !in prefs.selected)) {
            Diagnostics.record(c, "Adhan delivery skipped: stale or disabled; delayMs=${now - at}")
            return }
        // Deliver each real prayer time only once
        if (!test && p.getString("azan.last", null) == "$prayer:$at") return
        // Marker is cleared by `clockChanged`.
        if (!test) p.edit().putString("azan.last", "$prayer:$at").commit()
        Diagnostics.record(c, "Adhan delivered: prayer=$prayer delayMs=${now - at} test=$test " +
            "interactive=${c.getSystemService(android.os.PowerManager::class.java).isInteractive} " +
            "locked=${c.getSystemService(android.app.KeyguardManager::class.java).isKeyguardLocked}")
        // A running prelude phase is ended so the adhan can take over.
        if (p.getString("azan.active.phase", null) == "prelude") dismiss()
        val alert = PrayerAlert(c, prayer)
        // Prayers without alerts get only the flash and a widget refresh.
        if (!alert.alerts) { AzanFlash.start(c, token, prayer, at, now)
            runCatching { Widgets.updateAll(c) }; return }
        // `until` = now + the audio budget; `current` treats the alert as live only before it.
        check(p.edit().putString("azan.active", token).putInt("azan.active.prayer", prayer)
            .putString("azan.active.phase", "adhan").putLong("azan.active.at", at)
            .putLong("azan.active.until", now + AudioDurations.budget(c, prayer, test))
            .putBoolean("azan.active.test", test).remove("azan.error").commit())
        runCatching { AzanNotifications.show(c, token, prayer, test) }.onFailure {
            Diagnostics.record(c, "Adhan notification: ${it.javaClass.simpleName}") }
        // Tests play whenever audio is on; real alerts need a non-empty main queue.
        val mainAudio = if (test) alert.audio else alert.mainQueue().isNotEmpty()
        // Playback starts only when the user is unlocked and `PrayerAudioPolicy` allows sound.
        if (mainAudio && c.getSystemService(android.os.UserManager::class.java).isUserUnlocked &&
            PrayerAudioPolicy.allowed(c)) {
            try {
                // The hold is taken before starting the service and released if starting fails.
                AzanStartup.hold(c, token)
                AndroidCompat.startService(c, Intent(c, AzanPlaybackService::class.java)
                    .putExtra("token", token))
                Diagnostics.record(c, "Adhan playback service requested")
            } catch (e: Exception) { AzanStartup.release(token)
                Diagnostics.record(c, "پخش اذان", e)
                p.edit().putString("azan.error", "شروع پخش صدا انجام نشد؛ تنظیمات اذان را بررسی کنید.").apply()
            }
        } else if (mainAudio)
            Diagnostics.record(c, "Adhan audio skipped: phone muted or device not unlocked")
        AzanFlash.start(c, token, prayer, at, now)
        AzanInApp.show(c, token)
        runCatching { Widgets.updateAll(c) }
            .onFailure { Diagnostics.record(c, "Adhan widget: ${it.javaClass.simpleName}") }
    }
    /**
     * True only for the active token before its `until` time.
     */
    fun current(token: String?) = token != null && token == p.getString("azan.active", null) &&
        System.currentTimeMillis() < p.getLong("azan.active.until", 0)
    /**
     * Active state and notification 830 are cleared only for the active token. The startup hold
     * and flash for `token` are released either way.
     */
    fun completed(token: String?) {
        if (token == null) return
        if (token == p.getString("azan.active", null)) {
            p.edit().remove("azan.active").remove("azan.active.until")
                .remove("azan.active.prayer").remove("azan.active.at")
                .remove("azan.active.phase").commit()
            c.getSystemService(android.app.NotificationManager::class.java).cancel(830)
        }
        AzanStartup.release(token); AzanFlash.stop(c, token) }
    /**
     * A null token dismisses whatever is active; a non-matching token is ignored. Playback stop
     * and notification cancel run for null or matching tokens.
     */
    fun dismiss(token: String? = null) {
        if (token != null && token != p.getString("azan.active", null)) return
        completed(token ?: p.getString("azan.active", null))
        c.stopService(Intent(c, AzanPlaybackService::class.java))
        c.getSystemService(android.app.NotificationManager::class.java).cancel(830) }
}
