/*
 * Picks a wallpaper scene per token and decodes it from assets at reduced size. choose keeps day,
 * night and preview picks under separate preference keys, reusing the saved scene while the token
 * is unchanged and otherwise drawing from a persisted bag.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.Locale

object AzanScenes {
    @Synchronized fun choose(c: Context, token: String, prayer: Int, preview: Boolean = false): Int {
        val p = Store(c).prefs; val night = SceneShuffle.dark(prayer)
        val key = "azan.scenes." + (if (preview) "preview." else "") + (if (night) "night" else "day")
        val pool = if (night) SceneShuffle.night else SceneShuffle.day
        val saved = p.getInt("$key.current", 0)
        // A saved id that is no longer in the pool forces a fresh draw.
        if (p.getString("$key.token", null) == token && saved in pool) return saved
        val bag = p.getString("$key.bag", "")!!.split(',').mapNotNull { it.toIntOrNull() }
        val r = SceneShuffle.draw(pool, bag, p.getInt("$key.last", 0))
        // check throws if the synchronous commit fails, so an unsaved draw is never returned.
        check(p.edit().putString("$key.bag", r.remaining.joinToString(",")).putInt("$key.last", r.chosen)
            .putString("$key.token", token).putInt("$key.current", r.chosen).commit())
        return r.chosen
    }
    @Throws(IOException::class)
    fun decode(c: Context, id: Int, width: Int, height: Int): Bitmap? {
        require(id in 1..40)
        val path = "azan-scenes/wallpaper_%02d.jpg".format(Locale.US, id)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        c.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Largest power-of-two sample size that keeps the image at least the requested size
        val opts = BitmapFactory.Options().apply { inSampleSize = 1; while (bounds.outWidth / (inSampleSize * 2) >= width.coerceAtLeast(1) && bounds.outHeight / (inSampleSize * 2) >= height.coerceAtLeast(1)) inSampleSize *= 2 }
        // For example, a 4000x3000 asset requested at 1000x700 gets sample size 4, which decodes
        // to about 1000x750.
        return c.assets.open(path).use { BitmapFactory.decodeStream(it, null, opts) }
    }
}
