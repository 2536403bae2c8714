/*
 * Plays reminder sounds one at a time as a foreground media-playback service, keeping further
 * requests in a first-in, first-out queue. Each start intent becomes a Cue, which is queued unless
 * its key is already playing, already waiting, or in the cancelled preference set. next() releases
 * everything held for the previous cue, skips cues that have expired or been cancelled, and sets
 * up playback for the new head. Completion, a playback error, loss of audio focus, cancel(key) and
 * a per-cue timeout all lead back to next(), which stops the service once nothing is left.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

@Suppress("DEPRECATION")
class ReminderAudioService : Service() {
    /**
     * One playback request: key is used to drop duplicates and to cancel, and expires is an
     * epoch-millisecond deadline after which next() discards the cue without playing it.
     */
    private data class Cue(
        val key: String,
        val sound: String,
        val title: String,
        val expires: Long
    )

    private val audio by lazy { getSystemService(AudioManager::class.java) }
    private val volume by lazy { ReminderVolume(this) }
    /**
     * Cues waiting in arrival order; the cue that is playing is held in current, not here.
     */
    private val queue = ArrayDeque<Cue>()
    /**
     * Every MediaPlayer listener compares against this field, so callbacks from a player that has
     * already been replaced do nothing.
     */
    private var player: MediaPlayer? = null
    private var current: Cue? = null
    private val handler = Handler(Looper.getMainLooper())
    private var focus: AudioFocusRequest? = null
    private var wake: PowerManager.WakeLock? = null
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Reads the cancelled-key set from preferences on every call, so a key added elsewhere takes
     * effect the next time a cue is checked.
     */
    private fun cancelled(cue: Cue): Boolean =
        Store(this).prefs.getStringSet(
            "reminder.audio.cancelled",
            emptySet()
        )!!.contains(cue.key)

    /**
     * Builds the ongoing notification with a stop action tied to cue.key and promotes the service
     * under a fixed notification id, so each call replaces the same notification.
     */
    private fun foreground(cue: Cue) {
        val notification = AndroidCompat.notification(
            this,
            "reminder_playing_v4"
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(cue.title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    L.tr(this, "توقف صدا"),
                    ReminderAlarm.stopPending(this, cue.key)
                ).build()
            )
            .build()
        AndroidCompat.foreground(
            this,
            839,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Makes the running service reachable through the companion so cancel() can be called on
        // it; onDestroy clears this only if it still points here.
        instance = this
        ReminderVolume.restore(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A start without a key stops the service and builds no cue.
        val key = intent?.getStringExtra("key") ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        // Defaults: the title falls back to a fixed text, expires falls back to one minute from
        // now, and the sound name is passed through ReminderSounds.valid.
        val cue = Cue(
            key,
            ReminderSounds.valid(intent.getStringExtra("sound")),
            intent.getStringExtra("title") ?: "یادآوری",
            intent.getLongExtra(
                "expires",
                System.currentTimeMillis() + 60_000
            )
        )
        ReminderAlarm.channel(this)
        // Enters the foreground on every start, before any early exit. It shows the cue already
        // playing, if there is one, so a new request does not retitle the sound in progress.
        foreground(current ?: cue)
        // A key that is playing or already queued is ignored, and a cancelled key is never queued.
        if (!cancelled(cue) && current?.key != key && queue.none {
                it.key == key
            }
        ) {
            queue += cue
        }
        // Starts playback only when idle; otherwise the new cue waits until a later next() call.
        if (current == null) next()
        ReminderAlarm.releaseStartup()
        return START_NOT_STICKY
    }

    /**
     * Removes every queued cue with this key and, if that key is playing, advances, which may stop
     * the service.
     */
    fun cancel(key: String) {
        queue.removeAll { it.key == key }
        if (current?.key == key) next()
    }

    private fun next() {
        // Tears down the previous cue first; this also removes its pending timeout and fade
        // callbacks, because releaseCue clears all handler messages.
        releaseCue()
        // Drops heads that are past expiry or cancelled; for example, a cue with expires one
        // millisecond in the past is removed without playing.
        while (queue.isNotEmpty() && (queue.first().expires <=
                System.currentTimeMillis() || cancelled(queue.first()))
        ) {
            queue.removeFirst()
        }
        if (queue.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        val cue = queue.removeFirst()
        current = cue
        try {
            foreground(cue)
            // Requests transient focus. Any negative focus change clears the whole queue, not only
            // the current cue, so the following next() stops the service.
            val request = AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener { change ->
                    if (change < 0) {
                        queue.clear()
                        next()
                    }
                }
                .build()
            // A refused focus request throws, and the catch below records it and moves on to the
            // next cue.
            check(audio.requestAudioFocus(request) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                "صدا در اختیار برنامهٔ دیگری است"
            }
            focus = request
            volume.acquire()
            // The wake lock is not reference counted and times out after 60 s, the same cap as the
            // playback timeout below.
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ASA:ReminderAudio"
                ).apply {
                    setReferenceCounted(false)
                    acquire(60_000)
                }
            MediaPlayer().also { mp ->
                player = mp
                mp.setAudioAttributes(attributes)
                mp.setWakeMode(
                    this,
                    PowerManager.PARTIAL_WAKE_LOCK
                )
                mp.setDataSource(
                    this,
                    ReminderSounds.uri(this, cue.sound)
                )
                // Starts almost silent; the fade runnable then raises the gain.
                mp.setVolume(0.08f, 0.08f)
                mp.setOnPreparedListener {
                    if (player === it) {
                        val startedAt =
                            SystemClock.elapsedRealtime()
                        // The fade lasts 70% of the clip, at most 8 s and at least 500 ms: a 4 s
                        // clip fades over 2800 ms, a 20 s clip over 8000 ms, and a negative
                        // duration gives 500 ms.
                        val fadeMs = minOf(
                            8_000L,
                            (it.duration * 0.7).toLong()
                        ).coerceAtLeast(500L)
                        it.start()
                        // Sets the gain from ReminderVolume.gain every 100 ms until fadeMs has
                        // passed, and stops as soon as player no longer refers to mp.
                        handler.post(object : Runnable {
                            override fun run() {
                                if (player !== mp) return
                                val elapsed =
                                    SystemClock.elapsedRealtime() -
                                        startedAt
                                val gain =
                                    ReminderVolume.gain(
                                        elapsed,
                                        fadeMs
                                    )
                                mp.setVolume(gain, gain)
                                if (elapsed < fadeMs) {
                                    handler.postDelayed(this, 100)
                                }
                            }
                        })
                        // A successful prepare clears any error message stored by an earlier
                        // failed cue.
                        Store(this).prefs.edit()
                            .remove("reminder.audio.error")
                            .apply()
                    }
                }
                mp.setOnCompletionListener {
                    if (player === it) next()
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                mp.setOnErrorListener { errored, _, _ ->
                    if (player === errored) {
                        Diagnostics.record(
                            this,
                            "فایل صدای یادآور پخش نشد"
                        )
                        next()
                    }
                    true
                }
            }
            // Ends the cue after 60 s or after its remaining lifetime, whichever is shorter, but
            // no sooner than 1 ms; for example, expires 20 s away ends it after 20 s.
            handler.postDelayed({
                if (current?.key == cue.key) next()
            }, minOf(
                60_000L,
                (cue.expires -
                    System.currentTimeMillis()).coerceAtLeast(1)
            ))
            player!!.prepareAsync()
        } catch (exception: Exception) {
            // Any failure during setup is recorded, an error message is stored in preferences, and
            // playback skips to the next cue.
            Diagnostics.record(this, "صدای یادآور", exception)
            Store(this).prefs.edit()
                .putString(
                    "reminder.audio.error",
                    "پخش یادآور انجام نشد؛ تنظیمات " +
                        "صدای هشدار را بررسی کنید."
                )
                .apply()
            next()
        }
    }

    /**
     * Frees everything held for one cue. current and player are cleared before the release, so
     * late listener callbacks fail their identity checks. Each step allows for nothing being held.
     */
    private fun releaseCue() {
        handler.removeCallbacksAndMessages(null)
        current = null
        val old = player
        player = null
        runCatching { old?.release() }
        focus?.let { runCatching { audio.abandonAudioFocusRequest(it) } }
        focus = null
        volume.close()
        if (wake?.isHeld == true) wake?.release()
        wake = null
    }

    override fun onDestroy() {
        // Empties the queue so the releaseCue call below cannot lead to another cue being played.
        queue.clear()
        releaseCue()
        ReminderAlarm.releaseStartup()
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        internal var instance: ReminderAudioService? = null
    }
}
