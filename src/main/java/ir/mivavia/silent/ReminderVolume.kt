/*
 * Raises the alarm stream to 60% of its maximum while a reminder plays and restores it afterwards.
 * acquire records the old and applied levels in Store preferences before changing the volume, and
 * restore uses that record.
 */
package ir.mivavia.silent

import android.content.Context
import android.media.AudioManager

/** Raises the alarm stream used by reminder sounds, after preserving the user's level. */
class ReminderVolume(private val c: Context) : AutoCloseable {
    private val prefs = Store(c).prefs
    private val audio = c.getSystemService(AudioManager::class.java)

    fun acquire() {
        // Undoes any leftover raise first, so previous is the user's own level.
        restore(c)
        val previous = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        val target = target(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM))
        if (previous == target) return
        // The record must be committed before the volume changes; a failed change is undone
        // through close and rethrown.
        check(prefs.edit().putInt("reminder.volume.old", previous).putInt("reminder.volume.applied", target).commit())
        try{audio.setStreamVolume(AudioManager.STREAM_ALARM,target,0)
        }catch(error:Exception){close();throw error}
    }
    override fun close() = restore(c)

    companion object {
        // E.g. a maximum of 7 gives 4.
        fun target(maximum: Int) = (maximum * 0.60f).toInt().coerceAtLeast(1)
        /** Ramps linearly from 8% to full gain over the duration. */
        @JvmOverloads
        fun gain(elapsed: Long, duration: Long = 8000L): Float =
            elapsed.coerceIn(0L, duration).toFloat() / duration * 0.92f + 0.08f
        fun restore(c: Context) {
            val prefs = Store(c).prefs
            if (!prefs.contains("reminder.volume.old")) return
            val audio = c.getSystemService(AudioManager::class.java)
            // Resets only if the stream still holds the applied level, so a change the user made
            // meanwhile is kept.
            runCatching { if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == prefs.getInt("reminder.volume.applied",-1))audio.setStreamVolume(AudioManager.STREAM_ALARM,prefs.getInt("reminder.volume.old",0),0) }
                .onFailure { Diagnostics.record(c,"بازگردانی صدای یادآور",it as? Exception) }
            prefs.edit().remove("reminder.volume.old").remove("reminder.volume.applied").commit()
        }
    }
}
