package ir.mivavia.silent

import android.content.Context

/**
 * The shared news reading position. Piecewise elapsed time plus a durable integer-millisecond seek
 * offset keeps rotation continuous across reboot while honouring a dragged seek instantly.
 */
object NewsTimeline {
    const val EPOCH = "news.playback.epoch"
    const val OFFSET = "news.playback.seek"

    @Synchronized
    fun elapsed(c: Context, now: Long = System.currentTimeMillis()): Long {
        val prefs = Store(c).prefs
        var epoch = prefs.getLong(EPOCH, 0L)
        // A missing epoch or one after now restarts elapsed at 0, so it never goes negative.
        if (epoch <= 0L || epoch > now) { epoch = now; prefs.edit().putLong(EPOCH, epoch).apply() }
        return now - epoch
    }

    /** The complete logical reading distance in milliseconds. */
    fun position(c: Context, now: Long = System.currentTimeMillis()): Long =
        elapsed(c, now) + Store(c).prefs.getLong(OFFSET, 0L)

    @Synchronized
    fun seekTo(c: Context, millis: Long) {
        Store(c).prefs.edit()
            .putLong(OFFSET, (millis - elapsed(c)).coerceIn(-1_000_000_000_000L, 1_000_000_000_000L))
            .commit()
    }

    /** The reading position in pixels, wrapped to a ribbon of the given width. */
    fun distance(c: Context, period: Int, now: Long = System.currentTimeMillis()): Double {
        val width = period.coerceAtLeast(1)
        val value = position(c, now) * 0.024
        // Wraps negatives too: position -1000 ms gives -24 px, which is 76 for width 100.
        return ((value % width) + width) % width
    }
}
