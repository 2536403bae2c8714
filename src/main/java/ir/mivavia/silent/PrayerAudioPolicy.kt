package ir.mivavia.silent

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager

object PrayerAudioPolicy {
    /**
     * False in silent or vibrate mode, under any Do Not Disturb filter, or with the media volume
     * at 0. An unknown filter (0) counts as none.
     */
    fun allowed(c: Context): Boolean {
        val audio = c.getSystemService(AudioManager::class.java)
        return audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            c.getSystemService(NotificationManager::class.java).currentInterruptionFilter <= NotificationManager.INTERRUPTION_FILTER_ALL &&
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
    }

    /** Media usage, so the adhan follows the media volume like the alert screen's volume keys. */
    fun attributes(): AudioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
}
