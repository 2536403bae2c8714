/*
 * Tests the adhan feature end to end under Robolectric. It covers the settings screen, alarm
 * arming, delivery through AzanReceiver, the alert screen, the playback service and each way to
 * stop it, pre-adhan reminders, silence after the adhan, sunrise alarms, and the timing rules of
 * AzanPlan, PreAdhanPlan and PreludePlan. Each test starts at 08:00 Tehran time on a fixed day
 * with Tehran saved as the place, so prayer times come from CalendarData for known days. fire()
 * moves the clock to an armed alarm and hands its saved intent to a receiver. play() runs the
 * playback service by hand, because Robolectric only records started services.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray

/** The app's classes are instrumented so that their System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ir.mivavia.silent"])
class AzanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.of("Asia/Tehran")
    /**
     * The fixed day that every time() and prayerAt() offset counts from.
     */
    private val day = LocalDate.parse("2026-03-21")
    private val prefs get() = Store(app).prefs
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun place() {
        // Lets the engine arm exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // time(8 * 60) is 08:00 on the fixed day.
        SystemClock.setCurrentTimeMillis(time(8 * 60))
        CalendarData(app).savePlace(PrayerPlace("تهران", 35.6892, 51.389), 0)
        // Every sound "lasts" 3 s under Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // The music stream is at 7, not zero, so deliveries are not treated as muted; the muted
        // case sets it to 0.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
    }

    /**
     * Epoch milliseconds of a minute of the day, days after the fixed day, in Tehran; for example
     * time(480) is 08:00 on that day.
     */
    private fun time(minute: Int, days: Long = 0) =
        day.plusDays(days).atStartOfDay(zone).plusMinutes(minute.toLong()).toInstant().toEpochMilli()
    /**
     * The !! fails the test if that prayer has no minute on that day.
     */
    private fun prayerAt(prayer: Int, days: Long = 0) = time(CalendarData(app).prayers(day.plusDays(days)).minute(prayer)!!, days)
    private fun set(vararg pairs: Pair<String, Any>) = prefs.edit().apply {
        // Each value is written with the putter for its type; anything else, such as a Uri, is
        // stored as its string.
        pairs.forEach { (k, v) -> when (v) { is Boolean -> putBoolean(k, v); is Int -> putInt(k, v); is Long -> putLong(k, v); else -> putString(k, "$v") } }
    }.commit()
    /** Azan on with only [prayer] selected, with its voice, chime and screen on. */
    private fun only(prayer: Int, vararg more: Pair<String, Any>) {
        set("azan.enabled" to true, "azan.$prayer.voice" to true, "azan.$prayer.chime" to true, "azan.$prayer.screen" to true,
            *AzanPlan.prayers.map { "azan.prayer.$it" to (it == prayer) }.toTypedArray(), *more)
        // changed() runs after the write, so the engine arms alarms from the new settings.
        AzanEngine(app).changed()
    }
    /** Robolectric keeps one alarm list per context's AlarmManager, so alarms are looked up where they were set. */
    private fun alarm(action: String, c: Context = app) = shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.action == action }
    /** Moves the clock to the armed alarm and delivers its broadcast as the system would. */
    private fun fire(action: String, receiver: BroadcastReceiver = AzanReceiver(), c: Context = app): Intent {
        // The !! fails the test when no alarm with that action is armed.
        val a = alarm(action, c)!!
        // The clock moves first, so the receiver sees delivery at exactly the trigger time.
        SystemClock.setCurrentTimeMillis(a.triggerAtTime)
        // A copy, since re-arming updates the pending intent's extras.
        return Intent(shadowOf(a.operation).savedIntent).also { receiver.onReceive(app, it) }
    }
    /**
     * Drains the whole started-service queue, so later calls see only services started afterwards;
     * last throws when none matches.
     */
    private fun started(type: Class<*>) =
        generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == type.name }
    /**
     * Stops at the first match and leaves the rest of the queue.
     */
    private fun opened(type: Class<*>) =
        generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == type.name }
    /** Runs the playback service as the system would for the intent the app started. */
    private fun play() = Robolectric.buildService(AzanPlaybackService::class.java, started(AzanPlaybackService::class.java))
        .create().startCommand(0, 1)
    /**
     * Tags may be strings or ints, such as the 30 used for a minute button.
     */
    private fun <T : View> view(a: Activity, tag: Any): T = a.window.decorView.findViewWithTag(tag)
    private fun click(root: View, text: String) {
        val found = ArrayList<View>(); root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText also matches partial text, so only a Button whose text is exactly
        // equal is clicked.
        found.first { it is Button && (it as TextView).text == text }.performClick()
    }
    /**
     * Reads a button's solid fill from layer 0 of its RippleDrawable; the tests tell chosen
     * (accent) buttons from others (sky) by it.
     */
    private fun fill(v: View) = ((v.background as RippleDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun settingsScreenSavesEachChoiceAndShowsItAgain() {
        val a = Robolectric.buildActivity(AzanSettingsActivity::class.java).setup().get()
        click(a.window.decorView, "روشن کردن امکانات اذان")
        assertTrue(prefs.getBoolean("azan.enabled", false) && view<Switch>(a, "azan-enabled").isChecked)
        // The switch tags here and the preference keys below line up by position.
        val switches = listOf("azan-prayer-6", "azan.6.voice", "azan.6.chime", "azan.6.screen", "azan.countdown", "azan.blink",
            "azan.gentle", "azan.volumeStop", "post-silent-6", "pre-text-6", "sunrise-enabled")
        val before = switches.map { view<Switch>(a, it).isChecked }
        switches.forEach { view<Switch>(a, it).performClick() }
        assertEquals(listOf(true, true, true, true, false, false, false, true, true, false, true),
            listOf("azan.prayer.6", "azan.6.voice", "azan.6.chime", "azan.6.screen", "azan.countdown", "azan.blink", "azan.gentle",
                "azan.volumeStop", "azan.6.silent.enabled", "azan.6.reminder.text", "sunrise.enabled").map { prefs.getBoolean(it, false) })
        // The minutes are typed in Persian digits and must come back unchanged.
        view<EditText>(a, "post-silent-minutes-6").setText("۲۰")
        // Tag 30 is an Int; the second screen expects that button filled with the accent colour.
        view<Button>(a, 30).performClick()
        view<Button>(a, "prayer-reminder-add-6").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.window!!.decorView.findViewWithTag<EditText>("prayer-reminder-minutes").setText("۱۵")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Calls the listener directly with position 2, which stores the dua_faraj prelude.
        view<Spinner>(a, "azan-prelude-6").let { it.setSelection(2); it.onItemSelectedListener!!.onItemSelected(it, null, 2, 2) }
        assertEquals("dua_faraj", prefs.getString("azan.6.prelude", null))
        view<Button>(a, "azan-lead-15").performClick()
        // The voice is chosen in AdhanVoiceActivity, which stores it; the screen reads it back on return.
        view<Button>(a, "azan-voice-6").performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The voice picker is opened for prayer 6.
        assertEquals(6, pick.intent.getIntExtra("prayer", -1))
        val voices = Robolectric.buildActivity(AdhanVoiceActivity::class.java, pick.intent).setup().get()
        val found = ArrayList<View>(); voices.window.decorView.findViewsWithText(found, "حامد شاکرنژاد", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first { it is RadioButton }.performClick()
        click(voices.window.decorView, "انتخاب صدا")
        assertTrue(voices.isFinishing)
        // The result is CANCELED with no data, yet the button must show the new voice.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals("حامد شاکرنژاد", view<Button>(a, "azan-voice-6").text)

        // A second instance must read every choice back from preferences.
        val b = Robolectric.buildActivity(AzanSettingsActivity::class.java).setup().get()
        // Each switch on the new screen is the inverse of its state before the clicks.
        assertEquals(before.map { !it }, switches.map { view<Switch>(b, it).isChecked })
        assertEquals("۲۰", view<EditText>(b, "post-silent-minutes-6").text.toString())
        assertEquals(Ui.accent, fill(view(b, 30)))
        assertEquals(Ui.accent, fill(view(b, "azan-lead-15")))
        // The lead that was not chosen keeps the sky fill.
        assertEquals(Ui.sky, fill(view(b, "azan-lead-10")))
        // A reminder switch tagged with the prayer and 15 minutes exists for the added lead.
        assertNotNull(view<Switch>(b, "prayer-reminder-6-15"))
        assertEquals(2, view<Spinner>(b, "azan-prelude-6").selectedItemPosition)
        assertEquals("حامد شاکرنژاد", view<Button>(b, "azan-voice-6").text)
    }

    @Test
    fun enablingAPrayerArmsItsAlarmAtThatDaysTime() {
        set("azan.enabled" to true, "azan.6.voice" to true, *AzanPlan.prayers.map { "azan.prayer.$it" to false }.toTypedArray())
        val a = Robolectric.buildActivity(AzanSettingsActivity::class.java).setup().get()
        // The lookup uses the activity's own AlarmManager, where the screen arms its alarms.
        assertNull(alarm("AZAN_DUE", a))
        view<Switch>(a, "azan-prayer-6").performClick()
        val due = alarm("AZAN_DUE", a)!!
        assertEquals(prayerAt(6), due.triggerAtTime)
        // The due alarm is armed as an alarm clock, with alarmClockInfo set.
        assertNotNull(due.alarmClockInfo)
        assertEquals(6, shadowOf(due.operation).savedIntent.getIntExtra("prayer", -1))
        // Turning the prayer off again must cancel the alarm.
        view<Switch>(a, "azan-prayer-6").performClick()
        assertNull(alarm("AZAN_DUE", a))
    }

    @Test
    fun dueAlarmShowsScreenAndNotificationAndPlaysChimeThenVoice() {
        only(2)
        Robolectric.buildActivity(AzanSettingsActivity::class.java).setup()
        // The fired intent's token must be the one handed on to the alert screen.
        val token = fire("AZAN_DUE").getStringExtra("token")
        // The adhan notification uses id 830.
        val n = nm.getNotification(830)
        assertEquals("اذان ظهر", title(n))
        // Robolectric refuses full-screen intents, so the screen comes from the content intent and AzanInApp.
        assertEquals(AzanAlertActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // AzanInApp, registered by SilentApplication, opens the alert screen over the resumed one.
        val screen = opened(AzanAlertActivity::class.java)
        assertEquals(token, screen.getStringExtra("token"))
        val alert = Robolectric.buildActivity(AzanAlertActivity::class.java, screen).setup().get()
        assertFalse(alert.isFinishing)
        assertTrue(alert.window.decorView.findViewWithTag<TextView>("scripture") != null)
        val service = play()
        // The diagnostics line shows the chime queued before the voice.
        assertTrue(prefs.getString("diagnostics", "")!!.contains("queue=chime,moazzenzadeh"))
        assertTrue(AzanPlaybackService.running)
        assertEquals("پخش اذان و صلوات", title(shadowOf(service.get()).lastForegroundNotification))
        // The next dhuhr is armed at once.
        assertEquals(prayerAt(2, 1), alarm("AZAN_DUE")!!.triggerAtTime)
        // Ten seconds cover both 3 s sounds; the service then stops, azan.active clears and the
        // alert screen finishes.
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(prefs.getString("diagnostics", "")!!.contains("Adhan prepared: moazzenzadeh"))
        assertFalse(AzanPlaybackService.running)
        assertNull(prefs.getString("azan.active", null))
        assertTrue(alert.isFinishing)
        service.destroy()
    }

    @Test
    fun customPreludePlaysSoThatItEndsAtTheAdhan() {
        only(2)
        val a = Robolectric.buildActivity(AzanSettingsActivity::class.java, Intent().putExtra("prayer", 2)).setup().get()
        // Position 6 is the custom prelude; its file button is clicked next.
        view<Spinner>(a, "azan-prelude-2").let { it.onItemSelectedListener!!.onItemSelected(it, null, 6, 6) }
        click(a.window.decorView, "انتخاب فایل دعا")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = Uri.parse("content://media/audio/7")
        // The metadata gives the picked file a duration of 60,000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The duration is read asynchronously, so this polls up to 100 times, 20 ms apart, until
        // the prelude alarm appears.
        for (i in 0 until 100) { looper.idle(); if (alarm("AZAN_PRELUDE", a) != null) break; Thread.sleep(20) }
        assertEquals(60_000L, prefs.getLong("azan.2.prelude.ms", 0))
        // The prelude alarm fires 60,000 ms before the prayer, so the 60 s file ends at the adhan.
        assertEquals(prayerAt(2) - 60_000, alarm("AZAN_PRELUDE", a)!!.triggerAtTime)
        fire("AZAN_PRELUDE", c = a)
        assertEquals("prelude", prefs.getString("azan.active.phase", null))
        val service = play()
        assertTrue(prefs.getString("diagnostics", "")!!.contains("queue=prelude:2"))
        service.destroy()
        // The due alarm stays armed beside the prelude and switches the phase to adhan.
        fire("AZAN_DUE")
        assertEquals("adhan", prefs.getString("azan.active.phase", null))
    }

    @Test
    fun buttonNotificationAndVolumeKeyEachStopTheAdhan() {
        only(2, "azan.volumeStop" to true)
        val settings = Robolectric.buildActivity(AzanSettingsActivity::class.java).setup().get()
        fire("AZAN_DUE")
        val alert = Robolectric.buildActivity(AzanAlertActivity::class.java, opened(AzanAlertActivity::class.java)).setup().get()
        click(alert.window.decorView, "توقف صدا")
        assertNull(prefs.getString("azan.active", null))
        assertNull(nm.getNotification(830))
        // The stop button stops the playback service, clears the active state and removes the
        // notification.
        assertEquals(AzanPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(alert.isFinishing)

        fire("AZAN_DUE")
        // The notification's single action is the stop; delivering its intent to the receiver
        // clears the active state.
        val stop = nm.getNotification(830).actions.single().actionIntent
        AzanReceiver().onReceive(app, shadowOf(stop).savedIntent)
        assertNull(prefs.getString("azan.active", null))

        // The screen's test button runs the whole path in 15 s.
        click(settings.window.decorView, "آزمایش اذان تا ۱۵ ثانیهٔ دیگر")
        // The test alarm was armed from the settings context, so it is looked up there.
        fire("AZAN_TEST", c = settings)
        assertEquals("آزمایش اذان", title(nm.getNotification(830)))
        val service = play()
        // Volume-down is consumed and stops the service because azan.volumeStop is on.
        assertTrue(settings.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(AzanPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertNull(prefs.getString("azan.active", null))
    }

    @Test
    fun preAzanReminderFiresAtItsLead() {
        only(2)
        PreAdhanReminders(app).save(2, listOf(PrayerLead(10)))
        // A 10-minute lead arms 600,000 ms before dhuhr.
        assertEquals(prayerAt(2) - 600_000, alarm("AZAN_REMINDER")!!.triggerAtTime)
        fire("AZAN_REMINDER")
        // The reminder notification uses tag pre-adhan:2 and id 837.
        val n = nm.getNotification("pre-adhan:2", 837)
        assertEquals("۱۰ دقیقه تا اذان ظهر", title(n))
        // The reminder's sound plays through ReminderAudioService.
        assertEquals("attached_10", started(ReminderAudioService::class.java).getStringExtra("sound"))
        // The next batch is tomorrow's; a lead turned off arms nothing.
        assertEquals(prayerAt(2, 1) - 600_000, alarm("AZAN_REMINDER")!!.triggerAtTime)
        PreAdhanReminders(app).save(2, listOf(PrayerLead(10, false)))
        assertNull(alarm("AZAN_REMINDER"))
    }

    @Test
    fun silenceStartsAfterAFullAdhanForItsMinutes() {
        // Notification-policy access is granted, so a silent session can start.
        nm.setNotificationPolicyAccessGranted(true)
        only(2, "azan.2.silent.enabled" to true, "azan.2.silent.minutes" to 20)
        // A stopped adhan does not silence the phone.
        fire("AZAN_DUE")
        // Dismissing during playback stops the adhan before it ends.
        play().also { AzanEngine(app).dismiss() }.destroy()
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(Store(app).session())
        fire("AZAN_DUE")
        play().also { looper.idleFor(Duration.ofSeconds(10)) }.destroy()
        // The diagnostics text is the failure message if no session was saved.
        val session = Store(app).session() ?: throw AssertionError(prefs.getString("diagnostics", ""))
        assertEquals("post-adhan-2", session.presetId)
        // Twenty minutes is 1,200,000 ms.
        assertEquals(20 * 60_000L, session.duration)
    }

    @Test
    fun sunriseAlarmRingsAtItsLead() {
        set("sunrise.lead" to 30, "sunrise.sound" to "tune_dawn")
        val a = Robolectric.buildActivity(AzanSettingsActivity::class.java).setup().get()
        view<Switch>(a, "sunrise-enabled").performClick()
        // Sunrise needs azan on, so turning it on turns azan on and the screen shows it.
        assertTrue(prefs.getBoolean("azan.enabled", false) && view<Switch>(a, "azan-enabled").isChecked)
        // The expected first trigger is 30 minutes before the next day's sunrise.
        val at = time(CalendarData(app).prayers(day.plusDays(1)).sunrise!!, 1) - 30 * 60_000
        assertEquals(at, alarm("ASA_SUNRISE", a)!!.triggerAtTime)
        fire("ASA_SUNRISE", SunriseReceiver(), a)
        // The sunrise notification's tag carries the trigger time, and its id is 300.
        assertNotNull(nm.getNotification("sunrise-$at", 300))
        assertEquals("tune_dawn", started(ReminderAudioService::class.java).getStringExtra("sound"))
        // After firing, the alarm moves to the sunrise of the day after.
        assertEquals(time(CalendarData(app).prayers(day.plusDays(2)).sunrise!!, 2) - 30 * 60_000, alarm("ASA_SUNRISE")!!.triggerAtTime)
    }

    @Test
    fun deliveryIsIgnoredWhenStaleEarlyRepeatedOrLateAndSoundlessWhenMuted() {
        only(2)
        val due = Intent(shadowOf(alarm("AZAN_DUE")!!.operation).savedIntent)
        // A token other than the armed one is ignored.
        AzanReceiver().onReceive(app, Intent(due).putExtra("token", "old"))
        // The real intent at 08:00 is early; it shows nothing and leaves the alarm at dhuhr.
        AzanReceiver().onReceive(app, due)
        assertNull(nm.getNotification(830))
        assertEquals(prayerAt(2), alarm("AZAN_DUE")!!.triggerAtTime)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        SystemClock.setCurrentTimeMillis(prayerAt(2))
        // At the exact time the notification shows, but no playback starts because the music
        // volume is 0.
        AzanReceiver().onReceive(app, due)
        assertNotNull(nm.getNotification(830))
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == AzanPlaybackService::class.java.name })
        AzanEngine(app).dismiss()
        // After dismissal, the same intent counts as a repeat and shows nothing.
        AzanReceiver().onReceive(app, due)
        assertNull(nm.getNotification(830))
        val tomorrow = Intent(shadowOf(alarm("AZAN_DUE")!!.operation).savedIntent)
        SystemClock.setCurrentTimeMillis(prayerAt(2, 1) + 180_000)
        // Delivered 180,000 ms late, past the 120,000 ms window, so it is ignored and the
        // following day is armed.
        AzanReceiver().onReceive(app, tomorrow)
        assertNull(nm.getNotification(830))
        assertEquals(prayerAt(2, 2), alarm("AZAN_DUE")!!.triggerAtTime)
    }

    @Test
    fun previewWaitsForTheAdhanAndStartupHoldsAreKeyed() {
        only(2)
        fire("AZAN_DUE")
        val service = play()
        // A preview sent during playback is refused with a toast and leaves the adhan running.
        service.get().onStartCommand(Intent(app, AzanPlaybackService::class.java).putExtra("preview", "salim"), 0, 2)
        assertEquals("ابتدا پخش فعلی را متوقف کنید", ShadowToast.getTextOfLatestToast())
        assertTrue(AzanPlaybackService.running)
        service.destroy()
        // Two holds under one key share one wake lock, so a single release frees it.
        AzanStartup.hold(app, "t"); AzanStartup.hold(app, "t")
        val lock = ShadowPowerManager.getLatestWakeLock()
        AzanStartup.release("t")
        assertFalse(lock.isHeld)
    }

    @Test
    fun alertQueuesFollowPerPrayerKeysOverGlobalOnes() {
        set("azan.voice" to true, "azan.salawat" to true, "azan.track" to "salim")
        val alert = PrayerAlert(app, 4)
        // With only global keys set, salawat plays before the salim track.
        assertEquals(listOf("salawat", "salim"), alert.queue())
        set("azan.4.voice" to false, "azan.4.chime" to true, "azan.4.prelude" to "custom")
        // Per-prayer keys override the global ones: the voice is off and the chime is on. The
        // custom prelude has no uri yet and stays out of the queue.
        assertEquals(listOf("chime"), alert.queue())
        set("azan.4.prelude.uri" to "content://media/audio/9", "azan.4.prelude.ms" to 600_000L)
        // With a uri and a duration, the prelude is queued first.
        assertEquals(listOf("prelude:4", "chime"), alert.queue())
        // Only a test plays the prelude inside the alert; a screen-only alert still lasts 2 minutes.
        assertEquals(700_000L, AudioDurations.budget(app, 4, true))
        assertEquals(120_000L, AudioDurations.budget(app, 4, false))
    }

    @Test
    fun aCustomPreludeWhoseFileIsGoneIsTurnedOff() {
        val kept = Uri.parse("content://media/audio/8")
        // Only uri 8 has a persisted read grant; uri 9 has none.
        app.contentResolver.takePersistableUriPermission(kept, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        set("azan.enabled" to true, "azan.2.prelude" to "custom", "azan.2.prelude.uri" to "content://media/audio/9",
            "azan.4.prelude" to "custom", "azan.4.prelude.uri" to kept, "azan.4.prelude.ms" to 60_000L)
        AudioDurations.recover(app)
        // Prayer 2's prelude falls back to none, prayer 4 keeps custom, and an error is recorded.
        assertEquals(listOf("none", "custom"), listOf(2, 4).map { PrayerAlert(app, it).prelude })
        assertNotNull(prefs.getString("azan.error", null))
    }

    @Test
    fun windowsOfCountdownDeliveryRemindersAndPreludes() {
        val m = AzanMoment(2, prayerAt(2))
        // At 90,001 ms before the adhan with 10 passed, the countdown is 2; at 600,001 ms before,
        // there is none.
        assertEquals(2, AzanPlan.countdown(m.at - 90_001, m, 10))
        assertNull(AzanPlan.countdown(m.at - 600_001, m, 10))
        // timely accepts 0 to 120,000 ms after the time, inclusive at the upper end, and rejects
        // any earlier time.
        assertTrue(AzanPlan.timely(m.at + 120_000, m.at) && !AzanPlan.timely(m.at + 120_001, m.at) && !AzanPlan.timely(m.at - 1, m.at))
        // A one-minute reminder is no longer due once the adhan has come.
        assertFalse(PreAdhanPlan.timely(m.at + 1, PreAdhanMoment(2, m.at, 1)))
        // A prelude longer than MAX_DURATION gives no next prelude.
        assertNull(PreludePlan.next(time(0), zone, mapOf(2 to PreludePlan.MAX_DURATION + 1), CalendarData(app)::prayers))
        set("azan.2.reminders" to "[{minutes:5},{minutes:30},{minutes:5,enabled:false},{minutes:20000}]")
        // The disabled entry and the 20000-minute lead are dropped, the two 5-minute entries
        // become one, and the rest run from the longest lead down.
        assertEquals(listOf(PrayerLead(30), PrayerLead(5)), PreAdhanReminders(app).read(2))
    }

    @Test
    fun reminderTextsOpenWithTheBundledSetAndKeepTheirRules() {
        val a = Robolectric.buildActivity(ReminderTextsActivity::class.java).setup().get()
        val texts = PreAdhanMessages.all(app)
        // The screen shows a count of five texts, matching the bundled set.
        val found = ArrayList<View>(); a.window.decorView.findViewsWithText(found, "تعداد متن‌ها: ۵", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(5, texts.size); assertTrue(found.isNotEmpty())
        // Exporting and parsing again returns the same texts.
        assertEquals(texts, PreAdhanMessages.parse(PreAdhanMessages.export(app)))
        // A text that contains a --- separator line is rejected.
        assertTrue(runCatching { PreAdhanMessages.validate(JSONArray(listOf("a\n---\nb"))) }.isFailure)
        // Each text is shown once before any repeats.
        assertEquals(texts.toSet(), List(5) { PreAdhanMessages.choose(app, 2) }.toSet())
    }
}
