package ir.mivavia.silent

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Transient audio focus for one playback. Changes reach onChange on the main thread; ducking is
 * left to the caller, so duck losses are passed through instead of applied by the system.
 */
class PrayerAudioFocus(c: Context, attributes: AudioAttributes, onChange: (Int) -> Unit) {
    private val audio = c.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes).setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener({ onChange(it) }, Handler(Looper.getMainLooper())).build()

    fun acquire(): Boolean = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    fun close() { audio.abandonAudioFocusRequest(request) }
}
