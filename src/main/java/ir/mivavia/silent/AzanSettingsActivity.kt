/*
 * Builds the azan settings screen in code. Its controls read and write the shared prefs directly.
 * Each change is committed first, then AzanEngine.changed() re-arms the alarms. After that, either
 * render() rebuilds the whole tree or refreshReadiness() updates the status text. Two activity
 * results come back here: request 87 from the voice chooser and request 86 from the custom prelude
 * file picker. The file picker's result is measured on a worker thread and stored before the
 * outcome is posted back to the UI thread.
 */
package ir.mivavia.silent

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

// Azan settings: master switch, readiness, a drawer per prayer, global options, sunrise and tests.
class AzanSettingsActivity : LocalActivity() {
    /** The prayer whose custom dua file is being picked (request 86); kept across recreation. */
    var pickingPrayer = -1
    /**
     * This is not saved across recreation. After a recreate, voiceDone is null and a request 87
     * result does nothing.
     */
    private var voicePrayer = -1
    private var voiceDone: ((AzanTrack) -> Unit)? = null
    /**
     * Stays null until the first render, so refreshReadiness does nothing before then.
     */
    private var readiness: TextView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // -1 means no file pick is in progress. onActivityResult ignores any value that is not in
        // AzanPlan.prayers.
        pickingPrayer = state?.getInt("picking", -1) ?: -1
        render()
    }

    override fun onSaveInstanceState(out: Bundle) { out.putInt("picking", pickingPrayer); super.onSaveInstanceState(out) }

    /**
     * Recomputed on every resume, so changes made on the permissions screen opened from here show
     * up on return.
     */
    override fun onResume() { super.onResume(); refreshReadiness() }

    /**
     * Stops any preview when the screen loses focus, so a preview does not keep playing in the
     * background.
     */
    override fun onPause() { AzanPlaybackService.stopPreview(this); super.onPause() }

    /**
     * Rebuilds every view from the current prefs and replaces the content. For this reason,
     * handlers that change which controls exist call render() again. The enable button, for
     * example, exists only while azan is off.
     */
    fun render() {
        val p = Store(this).prefs
        val prefs = AzanPrefs(this)
        val root = Ui.column(this, 16)
        Ui.add(root, DesignV5.header(this, "تنظیمات اذان"), bottom = 0)
        readiness = Ui.add(root, Ui.text(this, "", 15f, Ui.accent, true).apply { tag = "azan-readiness" })
        Ui.add(root, Ui.button(this, "دسترسی اعلان، هشدار دقیق و تمام‌صفحه", Ui.sky) { startActivity(Intent(this, ReminderSettingsActivity::class.java)) })
        if (!prefs.enabled) Ui.add(root, Ui.button(this, "روشن کردن امکانات اذان", Ui.accent, EnableAzanAction(p, this)))
        Ui.add(root, Ui.toggle(this, "امکانات اذان", prefs.enabled).apply {
            tag = "azan-enabled"
            // The value is committed before changed() so that the engine reads it. Then render()
            // adds or removes the enable button.
            setOnCheckedChangeListener { _, on -> p.edit().putBoolean("azan.enabled", on).commit(); AzanEngine(context).changed(); render() }
        })
        val children = Ui.add(root, Ui.column(this))
        // The "prayer" extra opens that prayer's drawer. With -1, every drawer starts closed.
        val open = intent.getIntExtra("prayer", -1)
        for (prayer in AzanPlan.prayers) Drawers.add(children, AzanPlan.names.getValue(prayer), "azan.section.$prayer", open = open == prayer) { s ->
            val alert = PrayerAlert(this, prayer)
            Ui.add(s, Ui.toggle(this, "اعلام این وقت", prayer in prefs.selected).apply {
                tag = "azan-prayer-$prayer"; setOnCheckedChangeListener(PrayerSwitchListener(p, prayer, this@AzanSettingsActivity))
            })
            option(s, "پخش صدای اذان", "azan.$prayer.voice", alert.voice)
            option(s, "زنگ کوتاه پیش از اذان", "azan.$prayer.chime", alert.chime)
            option(s, "نمایش تمام‌صفحه", "azan.$prayer.screen", alert.screen)
            // The holder lets ChooseVoiceAction receive the button it is attached to before that
            // button exists. This way it can relabel the button after a pick.
            val voice = Ref.ObjectRef<Button>()
            // If the stored key is not a bundled track, the raw key is shown as the label.
            voice.element = Ui.add(s, Ui.button(this, AzanAudio.tracks.firstOrNull { it.key == alert.track }?.name ?: alert.track, Ui.sky, ChooseVoiceAction(this, prayer, voice)).apply { tag = "azan-voice-$prayer" })
            Ui.add(s, Ui.button(this, "▶ پیش‌شنوی اذان", Ui.sky, PreviewAlertTrackAction(this, prayer)))
            Ui.add(s, Ui.button(this, "■ توقف پیش‌شنوی", Ui.sky, StopPreviewAction(this)))
            // values and the selector labels below are parallel lists. Index 0 is "none", then the
            // bundled preludes in order, and the last entry is "custom".
            val values = listOf("none") + AzanAudio.preludes.map { it.key } + "custom"
            // An unknown stored prelude gives indexOf -1, which is raised to 0. For example, a
            // stored "x" shows as "none".
            val chosen = Ref.IntRef().apply { element = values.indexOf(alert.prelude).coerceAtLeast(0) }
            Ui.add(s, Ui.text(this, "دعای پیش از اذان", 14f, Ui.muted))
            Ui.add(s, Ui.selector(this, listOf("بدون دعا") + AzanAudio.preludes.map { it.name } + "فایل دلخواه").apply {
                tag = "azan-prelude-$prayer"; setSelection(chosen.element)
                onItemSelectedListener = RenderPreludeSelectionListener(chosen, p, prayer, values, this@AzanSettingsActivity)
            })
            // The pick button exists only while "custom" is chosen. Its label depends on whether a
            // file uri is already stored.
            if (alert.prelude == "custom") Ui.add(s, Ui.button(this, if (alert.custom == null) "انتخاب فایل دعا" else "تغییر فایل دعا", Ui.sky, PickAudioAction(this, prayer)))
            Ui.add(s, Ui.button(this, "▶ پیش‌شنوی دعا", Ui.sky, PreviewPrayerAction(this, prayer)))
            Ui.add(s, Ui.button(this, "پیش‌نمایش صفحهٔ اذان", Ui.sky) {
                startActivity(Intent(this, AzanAlertActivity::class.java).putExtra("preview", true).putExtra("prayer", prayer))
            })
            Drawers.add(s, "یادآوری قبل از اذان", "azan.pre.$prayer", build = AddPreAdhanUi(prayer))
            Drawers.add(s, "سایلنت پس از اذان", "azan.post.$prayer", build = AddPostAdhanUi(prayer))
        }
        val options = Ui.add(children, Ui.card(this))
        option(options, "شمارش معکوس اذان در ویجت", "azan.countdown", prefs.countdown)
        Ui.add(options, Ui.text(this, "شروع شمارش • دقیقه پیش از اذان", 13f, Ui.muted))
        val leads = Ui.add(options, DesignV5.row(this))
        // The current lead is drawn in the accent color. A tap commits the new lead, re-arms the
        // alarms and re-renders, which moves the highlight.
        for (lead in listOf(5, 10, 15, 30)) leads.addView(Ui.button(this, L.num(this, lead), if (prefs.lead == lead) Ui.accent else Ui.sky) {
            p.edit().putInt("azan.lead", lead).commit(); AzanEngine(this).changed(); render()
        }.also { it.tag = "azan-lead-$lead" }, LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f).apply { setMargins(3, 0, 3, 0) })
        option(options, "چشمک وقت نماز در ویجت", "azan.blink", prefs.blink)
        option(options, "شروع آرام صدای اذان", "azan.gentle", p.getBoolean("azan.gentle", true))
        Ui.add(options, Ui.toggle(this, "توقف صدا با دکمه‌های صدا", PlaybackVolumeStop.enabled(this)).apply {
            tag = "azan.volumeStop"; setOnCheckedChangeListener(VolumeStopListener(p))
        })
        SunriseAlarm.ui(children)
        Ui.add(children, Ui.button(this, "آزمایش اذان تا ۱۵ ثانیهٔ دیگر", Ui.mint) {
            runCatching { AzanEngine(this).test() }.onSuccess { L.toast(this, "اذان آزمایشی ۱۵ ثانیهٔ دیگر اعلام می‌شود") }
                .onFailure { L.toast(this, it.message ?: "آزمایش انجام نشد") }
        })
        Ui.shell(this, ScrollView(this).apply { addView(root) })
        ChildrenVisibilityAction(children, this)()
        // Called again here because render() has just created a new readiness view.
        refreshReadiness()
    }

    /** A switch that stores key and re-arms the alarms. */
    private fun option(parent: LinearLayout, label: String, key: String, on: Boolean) = Ui.add(parent, Ui.toggle(this, label, on).apply {
        tag = key
        // Only the status text is refreshed, since the switch already shows its new state.
        setOnCheckedChangeListener { _, v -> Store(context).prefs.edit().putBoolean(key, v).commit(); AzanEngine(context).changed(); refreshReadiness() }
    })

    fun refreshReadiness() {
        val p = Store(this).prefs
        // Joins the engine's readiness message and the two stored errors, skipping nulls. If all
        // three are null, the text is empty.
        readiness?.text = listOfNotNull(AzanEngine(this).readiness(), p.getString("azan.error", null), p.getString("azan.reminder.error", null)).joinToString("\n")
    }

    /** AdhanVoiceActivity stores the pick itself and sets no result, so done reads it back from prefs. */
    fun chooseVoice(prayer: Int, done: (AzanTrack) -> Unit) {
        voicePrayer = prayer; voiceDone = done
        startActivityForResult(Intent(this, AdhanVoiceActivity::class.java).putExtra("prayer", prayer), 87)
    }

    fun preview(key: String) {
        // Stops the previous preview first, so only one preview plays at a time.
        AzanPlaybackService.stopPreview(this)
        // Any Throwable from starting the service becomes a toast instead of a crash.
        try { AndroidCompat.startService(this, Intent(this, AzanPlaybackService::class.java).putExtra("preview", key)) } catch (_: Throwable) { L.toast(this, "پخش صدا انجام نشد") }
    }

    @Deprecated("Activity result retained for dependency-free Android build")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Handled regardless of the result code. The track is read back from prefs, and the
        // callback is skipped when the stored key matches no bundled track.
        if (request == 87) voiceDone?.let { done -> AzanAudio.tracks.firstOrNull { it.key == PrayerAlert(this, voicePrayer).track }?.let(done) }
        val uri = data?.data
        val prayer = pickingPrayer
        if (request != 86 || result != RESULT_OK || uri == null || prayer !in AzanPlan.prayers) return
        // The file is measured off the main thread; it must last 1 ms to 30 minutes to end at the adhan.
        thread {
            val outcome = runCatching {
                // The persistable grant is taken first, so the file stays readable after restarts.
                // AudioDurations.recover turns off a custom prelude whose grant is gone.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val ms = AudioDurations.file(this, uri)
                require(ms > 0) { "فایل صوتی خوانده نشد" }
                require(ms <= PreludePlan.MAX_DURATION) { "فایل دعا باید کوتاه‌تر از ۳۰ دقیقه باشد" }
                // A failed commit throws from check(), so the outcome also records a failure when
                // the prefs were not saved.
                Store(this).prefs.edit().putString("azan.$prayer.prelude", "custom").putString("azan.$prayer.prelude.uri", uri.toString())
                    .putLong("azan.$prayer.prelude.ms", ms).commit().also { check(it) }
            }
            // The result is handed back to the UI thread, because the runnable works with the
            // activity's views.
            runOnUiThread(ActivityResultRunnable(this, outcome))
        }
    }
}
