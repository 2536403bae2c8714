package ir.mivavia.silent

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * A card's sound: its stored audio (StudyAudio) or its text read by the system's text-to-speech.
 * One sound at a time; the speech engine is bound on the first speak() only.
 */
class CardPlayback(private val c: Context) : AutoCloseable {
    private val manager = c.getSystemService(AudioManager::class.java)
    private val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    private val main = Handler(Looper.getMainLooper())
    private var focus: AudioFocusRequest? = null
    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun play(id: String) {
        stop()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attrs).setOnAudioFocusChangeListener { if (it < 0) stop() }.build()
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
        focus = request
        runCatching {
            MediaPlayer().apply {
                player = this
                setAudioAttributes(attrs)
                setDataSource(StudyAudio.file(c, id).path)
                // Callbacks from a player that stop() has already released are ignored.
                setOnCompletionListener { if (player === it) this@CardPlayback.stop() }
                setOnErrorListener { p, _, _ -> if (player === p) this@CardPlayback.stop(); true }
                setOnPreparedListener { if (player === it) it.start() }
                prepareAsync()
            }
        }.onFailure { stop(); L.toast(c, "صوت کارت پخش نشد"); Diagnostics.record(c, "صوت کارت", it as? Exception) }
    }

    /** The text waits for the engine to start; a newer speak() or stop() replaces it. */
    fun speak(text: String) {
        stop()
        if (text.isBlank()) return
        pending = text
        // The init result is posted, so it never arrives before tts is assigned.
        val engine = tts ?: TextToSpeech(c) { status -> main.post { started(status) } }.also { tts = it; it.setAudioAttributes(attrs) }
        if (ready) say(engine)
    }

    private fun started(status: Int) {
        val engine = tts ?: return
        ready = status == TextToSpeech.SUCCESS
        if (ready) say(engine) else {
            tts = null; pending = null; engine.shutdown()
            L.toast(c, "تبدیل متن به گفتار در گوشی در دسترس نیست")
        }
    }

    private fun say(engine: TextToSpeech) {
        val text = pending ?: return
        pending = null
        // Arabic-script text is read in Persian; any other text in the phone's language.
        val arabic = text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.ARABIC }
        if (engine.setLanguage(if (arabic) Locale.forLanguageTag("fa") else Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE) {
            L.toast(c, "صدای این زبان روی گوشی نصب نیست؛ از تنظیمات صدای گوشی نصبش کنید")
            return
        }
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "card")
    }

    fun stop() {
        pending = null
        val p = player
        player = null
        runCatching { p?.release() }
        focus?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
        focus = null
        if (ready) runCatching { tts?.stop() }
    }

    override fun close() {
        stop()
        tts?.shutdown()
        tts = null
        ready = false
    }
}
