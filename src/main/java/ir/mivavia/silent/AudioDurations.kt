package ir.mivavia.silent

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Sound lengths in ms, 0 when unknown. Bundled sounds are measured once per process; a custom
 * prelude's length is measured when it is picked and kept in prefs, since reschedule reads these
 * every minute on the main thread.
 */
object AudioDurations {
    private val raw = ConcurrentHashMap<String, Long>()
    private val busy = AtomicBoolean(false)

    private fun measure(source: MediaMetadataRetriever.() -> Unit): Long {
        val r = MediaMetadataRetriever()
        return try { r.source(); r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
            catch (_: Exception) { 0L } finally { runCatching { r.release() } }
    }

    fun file(c: Context, uri: Uri): Long = measure { setDataSource(c, uri) }

    /** A queue key: a bundled sound, or "prelude:N" for prayer N's custom file. */
    fun track(c: Context, key: String): Long {
        if (key.startsWith("prelude:")) return Store(c).prefs.getLong("azan.${key.removePrefix("prelude:")}.prelude.ms", 0L)
        val id = AzanAudio.resource(c, key)
        if (id == 0) return 0L
        return raw.getOrPut(key) { measure { c.resources.openRawResourceFd(id).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) } } }
    }

    /** 0 means no prelude. */
    fun prelude(c: Context, prayer: Int): Long = PrayerAlert(c, prayer).preludeQueue().sumOf { track(c, it) }

    /**
     * How long an alert stays current: each track plus the 20 s preparation and 30 s slack that
     * playback allows it, and at least 2 minutes, so a screen-only alert stays up.
     */
    fun budget(c: Context, prayer: Int, test: Boolean): Long {
        val alert = PrayerAlert(c, prayer)
        return maxOf(120_000L, (if (test) alert.queue() else alert.mainQueue()).sumOf { track(c, it) + 50_000L })
    }

    /**
     * Runs on every screen's resume and never throws. A custom prelude whose file grant is gone
     * falls back to none; missing lengths are measured on a worker thread.
     */
    fun recover(c: Context) {
        runCatching {
            val p = Store(c).prefs
            val granted = c.contentResolver.persistedUriPermissions.filter { it.isReadPermission }.map { it.uri }
            val alerts = AzanPlan.prayers.map { PrayerAlert(c, it) }
            val lost = alerts.filter { it.prelude == "custom" && it.custom?.let { u -> u !in granted } == true }.map { it.prayer }
            if (lost.isNotEmpty()) drop(c, lost)
            val files = alerts.filter { it.prayer !in lost && it.preludeQueue().any { k -> k.startsWith("prelude:") } && p.getLong("azan.${it.prayer}.prelude.ms", 0L) <= 0L }
            val keys = alerts.flatMap { it.queue() }.filter { !it.startsWith("prelude:") && !raw.containsKey(it) }.distinct()
            if (files.isEmpty() && keys.isEmpty() || !busy.compareAndSet(false, true)) return
            val app = c.applicationContext
            thread(name = "AudioDurations") {
                try {
                    keys.forEach { track(app, it) }
                    val measured = files.map { it.prayer to (it.custom?.let { u -> file(app, u) } ?: 0L) }
                    measured.filter { it.second in 1..PreludePlan.MAX_DURATION }.forEach { p.edit().putLong("azan.${it.first}.prelude.ms", it.second).commit() }
                    val failed = measured.filter { it.second !in 1..PreludePlan.MAX_DURATION }.map { it.first }
                    // The new lengths change the prelude alarms, so the engine re-arms on the main thread.
                    if (measured.isNotEmpty()) Handler(Looper.getMainLooper()).post {
                        runCatching { if (failed.isNotEmpty()) drop(app, failed) else AzanEngine(app).changed() }
                    }
                } finally { busy.set(false) }
            }
        }.onFailure { Diagnostics.record(c, "مدت صداهای اذان", it as? Exception) }
    }

    /** Turns the given prayers' unusable custom preludes off, says so, and re-arms. */
    private fun drop(c: Context, prayers: List<Int>) {
        val edit = Store(c).prefs.edit().putString("azan.error", "فایل دعای پیش از اذان در دسترس نیست؛ دعای این وقت خاموش شد.")
        prayers.forEach { edit.putString("azan.$it.prelude", "none").remove("azan.$it.prelude.uri").remove("azan.$it.prelude.ms") }
        edit.commit(); AzanEngine(c).changed()
    }
}
