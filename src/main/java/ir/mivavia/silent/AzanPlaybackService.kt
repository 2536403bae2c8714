/*
 * A foreground media-playback service that plays a queue of audio keys through one MediaPlayer at
 * a time. The queue is either the scheduled sequence from AzanAudio.queue or a single preview key.
 * onStartCommand checks the token against AzanEngine, posts the notification, takes audio focus
 * and sets a hard deadline, then playNext prepares each track asynchronously and chains to the
 * next one on completion. Main-looper Handler callbacks (overall timeout, track timeout,
 * preparation timeout, fade) share the mutable fields, and release cancels all of them.
 * finishPlayback is the common exit: it clears the queue, reports completion for non-preview runs
 * and stops the service.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

class AzanPlaybackService : Service() {
    /**
     * Timeouts and the fade run on the main looper, and the MediaPlayer instances are created on
     * that thread too, so their listeners and these fields are touched from the same thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val attributes = PrayerAudioPolicy.attributes()
    private var player: MediaPlayer? = null
    /**
     * Set true only in the prepared listener; focus regain resumes a player only when this is
     * true, so a player still preparing is never started early.
     */
    private var prepared = false
    private var ducked = false
    /**
     * Set on transient focus loss. While it is true the prepared listener neither starts the track
     * nor arms its timeout, and focus regain does both instead.
     */
    private var focusPaused = false
    /**
     * Scheduled-playback token, or null for a preview started without one; used to drop
     * duplicates, match stop requests, release AzanStartup holds and report completion.
     */
    private var token: String? = null
    private var currentTrack: String? = null
    private var queue = ArrayDeque<String>()
    /**
     * Once true, prepared and error callbacks and playNext start nothing more; only a new start
     * command resets it.
     */
    private var ending = false
    private var preview = false
    /**
     * Becomes true when a track listed in AzanAudio.tracks completes; together with
     * silenceEligible it decides whether PostAdhanSilent follows.
     */
    private var completedAdhan = false
    private var silentPrayer = -1
    private var silenceEligible = false
    /**
     * Gentle mode starts at 0.2, and each fade step adds 0.1 every 700 ms, so full volume is
     * reached after 8 steps, about 5.6 s.
     */
    private var gain = 1f
    /**
     * Key held with AzanStartup.hold while a player prepares; released once prepared, on moving to
     * the next track, or in release.
     */
    private var preparingKey: String? = null
    /**
     * Measured on the elapsedRealtime clock so wall-clock changes cannot stretch or cut the
     * playback window.
     */
    private var hardDeadline = 0L
    private var focus: PrayerAudioFocus? = null
    /**
     * Lazy, so it is built with the service as context only on first use; its callback ends the
     * whole playback.
     */
    private val volumeStop by lazy { PlaybackVolumeStop(this) { finishPlayback() } }
    companion object {
        @Volatile var running = false
            private set
        @Volatile private var previewRunning = false
        /**
         * Both helpers stop the entire service; stopPreview acts only when the running playback is
         * a preview.
         */
        fun stopCurrent(c: Context) { if (running) c.stopService(Intent(c, AzanPlaybackService::class.java)) }
        fun stopPreview(c: Context) { if (previewRunning) c.stopService(Intent(c, AzanPlaybackService::class.java)) }
    }
    private val timeout = Runnable { finishPlayback() }
    /**
     * Fires when a track outlives its expected length plus slack; see armTrackTimeout.
     */
    private val trackTimeout = Runnable {
        trackFailed("مهلت پخش فایل صوتی پایان یافت")
    }
    /**
     * Posted 20 s after prepareAsync and cancelled once the player reports prepared.
     */
    private val preparationTimeout = Runnable {
        trackFailed("آماده‌سازی صدا بیش از حد طول کشید؛ صدای دیگری انتخاب کنید.")
    }
    private val settingsChanged = object: SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
            // A change to the volume-stop setting during playback restarts the watcher so the new
            // value applies.
            if (key == "azan.volumeStop" && running) volumeStop.start()
        }
    }
    private val soundMode = object: BroadcastReceiver() {
        // Ringer-mode and interruption-filter changes end playback as soon as PrayerAudioPolicy no
        // longer allows sound.
        override fun onReceive(c: Context, i: Intent) { if (running && !PrayerAudioPolicy.allowed(this@AzanPlaybackService)) finishPlayback() }
    }
    /**
     * Stops rescheduling itself once gain reaches 1 or playback is ending; errors from setVolume
     * are swallowed so the fade cannot crash the service.
     */
    private val fade = object: Runnable { override fun run() { if (!ending && player != null) { gain = (gain + .1f).coerceAtMost(1f); try { volume() } catch (_: Exception) {}; if (gain < 1f) handler.postDelayed(this, 700L) } } }
    override fun onCreate() {
        super.onCreate()
        Store(this).prefs.registerOnSharedPreferenceChangeListener(settingsChanged)
        val filter = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
        filter.addAction("android.app.action.INTERRUPTION_FILTER_CHANGED")
        // From API 33 a runtime receiver must declare whether it is exported, so the flag is
        // passed only there.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(soundMode, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(soundMode, filter)
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, f: Int, startId: Int): Int {
        // Handled before the null-intent check. Because && binds tighter than ||, it stops either
        // a preview when the request has no token (as with the fallback stop intent built below)
        // or any playback whose token matches.
        if (intent?.action == "STOP_PLAYBACK") {
            val requestedToken = intent?.getStringExtra("token")
            if (preview && requestedToken == null || token != null && token == requestedToken) finishPlayback()
            return START_NOT_STICKY
        }
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        val requested = intent.getStringExtra("token")
        val previewKey = intent.getStringExtra("preview")
        // A preview is refused while a current scheduled playback is running; a preview replacing
        // another preview goes ahead.
        if (previewKey != null && !preview && token != null && AzanEngine(this).current(token)) {
            L.toast(this, "ابتدا پخش فعلی را متوقف کنید")
            return START_NOT_STICKY
        }
        if (previewKey == null && !AzanEngine(this).current(requested)) {
            // A command whose token is no longer current is dropped; an
            // unrelated player that is still running is left alone.
            AzanStartup.release(requested)
            if (player == null) stopSelf()
            return START_NOT_STICKY
        }

        // Duplicate commands for the same token are no-ops.
        if (requested != null && requested == token && player != null)
            return START_NOT_STICKY
        // A new scheduled token replaces the old one, so the old token is reported completed
        // before its player is released.
        if (!preview && token != null && token != requested)
            AzanEngine(this).completed(token)

        // release cancels every pending callback of the previous playback before the fields are
        // reset for this one.
        release(); running = true; ending = false; token = requested
        preview = previewKey != null; previewRunning = preview
        ducked = false; focusPaused = false; completedAdhan = false
        val sp = Store(this).prefs
        silentPrayer = sp.getInt("azan.active.prayer", -1)
        // Post-adhan silence is only considered for a real (non-test) scheduled run in the adhan
        // phase.
        silenceEligible = !preview &&
            !sp.getBoolean("azan.active.test", false) &&
            sp.getString("azan.active.phase", null) == "adhan"
        queue.clear()
        if (previewKey != null) {
            // A preview key must map to a raw resource, unless it is one of the prelude keys this
            // regex allows; playNext resolves those through PrayerAlert's custom sound.
            if (AzanAudio.resource(this, previewKey) == 0 && !previewKey.matches(Regex("prelude:[02467]"))) {
                stopSelf(); return START_NOT_STICKY
            }
            queue.add(previewKey)
        }
        else queue.addAll(AzanAudio.queue(this))
        // An empty queue ends at once; for scheduled playback finishPlayback still reports the
        // token completed.
        if (queue.isEmpty()) { finishPlayback(); return START_NOT_STICKY }
        try {
            AzanNotifications.channels(this)
            // Without a token the fallback intents target an activity and the service, so sharing
            // request code 834 does not make them collide.
            val open = if (requested != null) AzanNotifications.open(this, requested)
                else PendingIntent.getActivity(this, 834,
                    Intent(this, AzanSettingsActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val stop = if (requested != null) AzanNotifications.stop(this, requested)
                else PendingIntent.getService(this, 834,
                    Intent(this, AzanPlaybackService::class.java).setAction("STOP_PLAYBACK"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = AndroidCompat.notification(this, "azan_playing_v1")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L.tr(this, if (preview) "پیش‌شنوی" else if (Store(this).prefs.getString("azan.active.phase", null) == "prelude") "دعای پیش از اذان" else "پخش اذان و صلوات"))
                .setContentText(CalendarData(this).place().name)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(Notification.Action.Builder(null, L.tr(this, "توقف صدا"), stop).build())
                .build()
            // The service enters the foreground before any of the early exits below can call
            // finishPlayback.
            AndroidCompat.foreground(this, 834, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            if (!PrayerAudioPolicy.allowed(this)) {
                Diagnostics.record(this, "Adhan muted by phone sound settings")
                finishPlayback(); return START_NOT_STICKY
            }
            Diagnostics.record(this, "Adhan service foreground: preview=$preview queue=${queue.joinToString(",")}")
            volumeStop.start()
            // Maps focus changes: duck lowers volume, transient loss pauses and drops the track
            // timeout, gain resumes, and permanent loss ends playback; any exception also ends
            // playback.
            focus = PrayerAudioFocus(this, attributes) { change ->
                Diagnostics.record(this, "Adhan audio focus: $change")
                try { when (change) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { ducked = true; volume() }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { focusPaused = true; handler.removeCallbacks(trackTimeout); player?.let { if (it.isPlaying) it.pause() } }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if (!PrayerAudioPolicy.allowed(this)) { finishPlayback(); return@PrayerAudioFocus }
                        // On resume the track timeout is re-armed from what is left, e.g. duration
                        // 180000 and position 60000 give 120000 remaining.
                        ducked = false; volume(); if (focusPaused && !ending) { focusPaused = false; if (prepared) { player?.let { p -> p.start(); armTrackTimeout((p.duration - p.currentPosition).coerceAtLeast(0).toLong()) }; if (!preview) AzanFlash.playing(this, token) } }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> finishPlayback()
                } } catch (e: Exception) { Diagnostics.record(this, "بازگشت صدای اذان", e); finishPlayback() }
            }
            // If focus is refused, the error is stored in prefs and playback ends before anything
            // is prepared.
            if (!focus!!.acquire()) { fail("صدا در اختیار برنامهٔ دیگری است."); return START_NOT_STICKY }
            // A preview is bounded by its track length; scheduled playback ends
            // with the active window.
            val maxDuration = if (preview)
                (AudioDurations.track(this, previewKey!!) + 30_000L)
                    .coerceIn(60_000L, 1_830_000L)
            else
                (Store(this).prefs.getLong("azan.active.until", System.currentTimeMillis()) -
                    System.currentTimeMillis()).coerceAtLeast(1L)
            hardDeadline = SystemClock.elapsedRealtime() + maxDuration
            handler.postDelayed(timeout, maxDuration)
            playNext()
        } catch (e: Exception) {
            Diagnostics.record(this, "آغاز پخش اذان", e)
            fail("پخش صدا انجام نشد؛ گزارش وضعیت را ببینید.")
        }
        return START_NOT_STICKY
    }
    /** The track may run 30 s past what is left of it, but never past the hard deadline. */
    private fun armTrackTimeout(remaining: Long) {
        handler.removeCallbacks(trackTimeout)
        handler.postDelayed(trackTimeout, minOf(30_000 + remaining, (hardDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L)))
    }
    /**
     * Tears down every callback and the previous player first, so a new track never overlaps the
     * old one.
     */
    private fun playNext() {
        handler.removeCallbacks(fade)
        handler.removeCallbacks(trackTimeout)
        handler.removeCallbacks(preparationTimeout)
        preparingKey?.let(AzanStartup::release)
        preparingKey = null
        player?.release(); player = null
        // Nothing more is started once playback is ending or the queue is exhausted.
        if (ending || queue.isEmpty()) {
            // Computed before finishPlayback sets ending; it is true only when the queue ran out
            // naturally after a full adhan track on an eligible run.
            val playedFullAdhan = !ending && queue.isEmpty() && completedAdhan &&
                silenceEligible
            val prayer = silentPrayer
            val tokenForSilence = token
            finishPlayback()
            if (playedFullAdhan && tokenForSilence != null)
                PostAdhanSilent.start(this, prayer, tokenForSilence)
            return
        }
        try {
            val key = queue.removeFirst(); currentTrack = key
            val resource = AzanAudio.resource(this, key)
            // Only a key of the form prelude:<integer> yields a custom sound from PrayerAlert; any
            // other key gives null.
            val customPrelude = key.takeIf { it.startsWith("prelude:") }?.removePrefix("prelude:")?.toIntOrNull()?.let { PrayerAlert(this, it).custom }
            if (resource == 0 && customPrelude == null) throw IllegalArgumentException("فایل صوتی در دسترس نیست")
            preparingKey = token ?: "preview"
            AzanStartup.hold(this, preparingKey!!)
            handler.removeCallbacks(preparationTimeout)
            handler.postDelayed(preparationTimeout, 20_000L)
            Diagnostics.record(this, "Adhan preparing: $key")
            // player is assigned before the listeners are attached, so the identity checks inside
            // them ignore callbacks from a player that has since been replaced.
            MediaPlayer().also { mp ->
                player = mp
                prepared = false
                mp.setAudioAttributes(attributes)
                mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
                if (customPrelude != null) mp.setDataSource(this, customPrelude)
                else resources.openRawResourceFd(resource)?.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) } ?: throw IllegalArgumentException("فایل صوتی در دسترس نیست")
                mp.setOnPreparedListener {
                    if (ending || player !== it) return@setOnPreparedListener
                    if (!PrayerAudioPolicy.allowed(this)) { finishPlayback(); return@setOnPreparedListener }
                    val sp = Store(this).prefs
                    // The chime always starts at full volume; other tracks start at 0.2 when
                    // gentle mode is on, which defaults to true.
                    gain = if (sp.getBoolean("azan.gentle", true) && key != "chime") .2f else 1f
                    try {
                        prepared = true; volume()
                        if (!focusPaused) it.start()
                        val duration = it.duration.toLong()
                        // A non-positive duration is treated as a failure, because the track
                        // timeout could not be computed from it.
                        if (duration <= 0) throw IllegalArgumentException("مدت فایل صوتی مشخص نیست")
                        handler.removeCallbacks(trackTimeout)
                        if (!focusPaused) armTrackTimeout(duration)
                        handler.removeCallbacks(preparationTimeout)
                        AzanStartup.release(preparingKey); preparingKey = null
                        Diagnostics.record(this,
                            "Adhan prepared: $key playing=${it.isPlaying} durationMs=${it.duration}")
                        if (!preview && it.isPlaying) AzanFlash.playing(this, token)
                        if (gain < 1f) handler.postDelayed(fade, 700L)
                    } catch (e: Exception) {
                        Diagnostics.record(this, "شروع فایل صوتی", e)
                        trackFailed("فایل صوتی پخش نشد؛ صدای دیگری انتخاب کنید.")
                    }
                }
                // Completion of a replaced player is ignored; otherwise the adhan flag is updated
                // and the next track starts.
                mp.setOnCompletionListener { if (player === it) { if (AzanAudio.tracks.any { track -> track.key == key }) completedAdhan = true; playNext() } }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and chain a second playNext.
                mp.setOnErrorListener { failed, what, extra ->
                    if (player === failed && !ending) {
                        Diagnostics.record(this, "خطای پخش صوت: $what/$extra")
                        trackFailed("فایل صوتی پخش نشد؛ صدای دیگری انتخاب کنید.")
                    }
                    true
                }
                mp.prepareAsync()
            }
        } catch (e:Exception) { Diagnostics.record(this, "فایل اذان", e); trackFailed("فایل صوتی پخش نشد؛ صدای دیگری انتخاب کنید.") }
    }

    private fun trackFailed(message:String) {
        // For scheduled playback, a failing prelude or chime with more tracks queued only records
        // the error and skips ahead; every other failure ends playback.
        if (!preview && (currentTrack?.startsWith("prelude:") == true || AzanAudio.preludes.any { it.key == currentTrack } || currentTrack == "chime") && queue.isNotEmpty()) {
            Diagnostics.record(this, "Prelude unavailable; continuing scheduled adhan")
            Store(this).prefs.edit().putString("azan.error",message).apply(); playNext()
        }
        else fail(message)
    }
    /**
     * Final level is gain times 0.2 while ducked, e.g. gain 0.5 ducked gives 0.1.
     */
    private fun volume() { val v=gain*(if(ducked)0.2f else 1f);player?.setVolume(v,v) }
    private fun fail(message:String) {
        // The message is stored under azan.error before stopping.
        Store(this).prefs.edit().putString("azan.error",message).apply()
        finishPlayback()
    }
    /**
     * Can run repeatedly: each step is a no-op on null or already-cancelled state, and it is
     * called both on restart and on every exit.
     */
    private fun release() {
        handler.removeCallbacks(timeout)
        handler.removeCallbacks(fade)
        handler.removeCallbacks(trackTimeout)
        handler.removeCallbacks(preparationTimeout)
        preparingKey?.let(AzanStartup::release)
        preparingKey = null
        try { player?.release() } catch (_: Exception) {}; player=null; prepared=false
        focus?.close(); focus = null; volumeStop.close()
    }
    fun finishPlayback() {
        // running and ending are set first so that callbacks arriving during teardown return
        // without acting.
        running=false; ending=true; queue.clear(); release(); token?.let(AzanStartup::release)
        Diagnostics.record(this,"Adhan playback stopped")
        if(!preview) AzanEngine(this).completed(token)
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }
    /**
     * Unregisters the listener and receiver registered in onCreate, then repeats the release and
     * completion steps for a destroy that did not pass through finishPlayback.
     */
    override fun onDestroy() {
        running=false
        Store(this).prefs.unregisterOnSharedPreferenceChangeListener(settingsChanged)
        unregisterReceiver(soundMode)
        ending=true; previewRunning=false; release(); token?.let(AzanStartup::release)
        if(!preview) AzanEngine(this).completed(token); super.onDestroy()
    }
}
