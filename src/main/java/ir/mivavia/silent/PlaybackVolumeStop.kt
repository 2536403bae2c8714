/*
 * Keeps one MediaSession that reports prayer audio as playing, so that pause and stop requests
 * call the stop callback on the main thread. When the preference is on, volume key presses also
 * call it. Call start to create the session again, since it first closes any earlier one, and call
 * close to release it.
 */
package ir.mivavia.silent

import android.content.Context
import android.media.MediaMetadata
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper

class PlaybackVolumeStop(private val c: Context, private val stop: () -> Unit) {
    private var session: MediaSession? = null
    fun start() {
        close()
        val handler = Handler(Looper.getMainLooper())
        val provider = object : VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 15, 7) {
            // Relative control passes only a direction. Any nonzero press stops the audio, and the
            // preference is checked again at press time, so turning it off later makes the keys do
            // nothing.
            override fun onAdjustVolume(direction: Int) { if (direction != 0 && enabled(c)) handler.post { stop() } }
        }
        val next = MediaSession(c, "ASA prayer audio")
        // Remote playback routes the volume keys to the provider, so they can stop the audio
        if (enabled(c)) next.setPlaybackToRemote(provider) else next.setPlaybackToLocal(PrayerAudioPolicy.attributes())
        next.setCallback(object : MediaSession.Callback() {
            override fun onPause() = stop()
            override fun onStop() = stop()
        }, handler)
        next.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, L.tr(c, "پخش اذان و دعا")).build())
        next.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP)
            .setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // The session is stored only once it is active, so close can deactivate and release it
        // later.
        next.isActive = true; session = next
    }
    fun close() { session?.let { it.isActive = false; it.release() }; session = null }
    companion object {
        /**
         * When the preference is unset it counts as off.
         */
        fun enabled(c: Context) = Store(c).prefs.getBoolean("azan.volumeStop", false)
    }
}
