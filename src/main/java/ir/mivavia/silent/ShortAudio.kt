/*
 * Plays one short raw-resource sound at a time under transient, duckable audio focus. The player
 * and the focus are released when playback completes, errors, loses focus or is replaced. With a
 * LocalActivity context, the instance adds itself to shortSounds on construction and removes
 * itself in close.
 */
package ir.mivavia.silent

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer

class ShortAudio(private val c: Context) : AutoCloseable {
    private val manager = c.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var player: MediaPlayer? = null

    init { (c as? LocalActivity)?.shortSounds?.add(this) }

    fun play(name: String) {
        // Releasing any earlier sound first means each call replaces the current one rather than
        // overlapping it.
        stop()
        // getIdentifier returns 0 for an unknown name; playback is then skipped before any focus
        // is requested.
        val id = c.resources.getIdentifier(name, "raw", c.packageName).takeIf { it != 0 } ?: return
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attrs).setOnAudioFocusChangeListener { if (it < 0) stop() }.build()
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
        focus = request
        runCatching {
            MediaPlayer().apply {
                player = this
                setAudioAttributes(attrs)
                c.resources.openRawResourceFd(id).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                // The identity check ignores a callback from a player already replaced by a later
                // play call, so it cannot stop the newer sound.
                setOnCompletionListener { if (player === it) this@ShortAudio.stop() }
                setOnErrorListener { _, _, _ -> this@ShortAudio.stop(); true }
                setOnPreparedListener { if (player === it) it.start() }
                prepareAsync()
            }
        }.onFailure { stop(); Diagnostics.record(c, "صدای کوتاه", it as? Exception) }
    }

    fun stop() {
        val p = player
        player = null
        runCatching { p?.release() }
        focus?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
        focus = null
    }

    override fun close() { stop(); (c as? LocalActivity)?.shortSounds?.remove(this) }
}
