package ir.mivavia.silent

import android.content.Context
import android.os.PowerManager

/**
 * Short wake locks that keep the CPU up from the alarm until the playback service has prepared
 * its track. Keyed by token (or "preview") and not reference counted: holding a key twice and
 * releasing it once frees it.
 */
object AzanStartup {
    private val locks = mutableMapOf<String, PowerManager.WakeLock>()

    @Synchronized fun hold(c: Context, key: String) {
        locks.getOrPut(key) {
            c.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ASA:AzanStartup")
                .apply { setReferenceCounted(false) }
        }.acquire(30_000L)
    }

    @Synchronized fun release(key: String?) { locks.remove(key)?.takeIf { it.isHeld }?.release() }
}
