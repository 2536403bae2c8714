/*
 * Turns a scrolling news ticker into tappable links inside a widget. bind merges runs of the same
 * owner into pixel bands, stores them as a JSON link map in preferences under a short hash key,
 * and covers the target view with 48 touch cells. Each cell opens NewsArticleActivity with the map
 * key and its horizontal fraction. resolve then uses that map, the fraction and a timestamp to
 * find the link under the tap, and open shows it in a browser.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object NewsLinks {
    const val CELLS = 48

    /**
     * starts needs at least owners.size + 1 entries, because each band ends at starts[last + 1].
     * For example, owners ["a","a","","b"] with starts [0,10,20,30,40] give the bands [0,20,"a"]
     * and [30,40,"b"]; blank owners get no band.
     */
    fun bind(
        c: Context,
        remote: RemoteViews,
        target: Int,
        rtl: Boolean,
        width: Float,
        period: Double,
        starts: DoubleArray,
        owners: List<String>
    ) {
        val bands = JSONArray()
        var index = 0
        while (index < owners.size) {
            val first = index
            val link = owners[index]
            while (index + 1 < owners.size && owners[index + 1] == link) index++
            if (!link.isBlank()) bands.put(
                JSONArray().put(starts[first]).put(starts[index + 1]).put(link)
            )
            index++
        }
        val data = JSONObject()
            .put("rtl", rtl).put("width", width.toDouble())
            .put("period", period).put("density", c.resources.displayMetrics.density)
            .put("bands", bands).toString()
        // The key is the first 12 bytes of SHA-256 as 24 hex characters, so identical layouts
        // reuse one stored map.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(data.toByteArray(Charsets.UTF_8))
            .take(12).joinToString("") { "%02x".format(it) }
        val store = ir.mivavia.silent.Store(c).prefs
        if (!store.contains("news.linkmap.$key")) {
            val editor = store.edit()
            // Keep at most 31 older link maps besides the new one.
            val keys = store.all.keys.filter { it.startsWith("news.linkmap.") }
            // With 40 existing maps, the first 9 keys in the map's iteration order are removed.
            keys.take((keys.size - 31).coerceAtLeast(0)).forEach(editor::remove)
            editor.putString("news.linkmap.$key", data).apply()
        }
        val grid = RemoteViews(c.packageName, R.layout.news_touch_grid)
        repeat(CELLS) { cell ->
            val intent = Intent(c, NewsArticleActivity::class.java)
                .setData(Uri.parse("asa://news-article/$key/$cell")).putExtra("map", key)
                .putExtra("fraction", (cell + .5) / CELLS)
            grid.setOnClickPendingIntent(
                c.resources.getIdentifier("news_tap_$cell", "id", c.packageName),
                PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        remote.addView(target, grid)
    }

    /**
     * Returns null when nothing matches or on any parse or require failure.
     */
    fun resolve(data: String, fraction: Double, millis: Long): String? = runCatching {
        val item = JSONObject(data)
        val period = item.getDouble("period"); require(period > 0)
        // Scroll offset of the ticker at the given time, in pixels.
        val offset = millis * 0.024 * item.getDouble("density")
        val scroll = fraction.coerceIn(0.0, 1.0) * item.getDouble("width")
        val raw = if (item.getBoolean("rtl")) item.getDouble("period") - item.getDouble("width") - offset + scroll
        else offset + scroll
        // Wraps into [0, period). For example, with period 1000, width 300, density 2, 10000 ms
        // and fraction 0.5, the offset is 480 and the scroll is 150, so left-to-right gives point
        // 630.
        val point = ((raw % period) + period) % period
        val bands = item.getJSONArray("bands")
        for (i in 0 until bands.length()) {
            val band = bands.getJSONArray(i)
            // Bands are half-open, so a point on a shared edge belongs to the later band.
            if (point >= band.getDouble(0) && point < band.getDouble(1)) return@runCatching band.getString(2)
        }
        null
    }.getOrNull()

    fun open(c: Context, url: String) {
        try {
            val uri = Uri.parse(OnlineData.url(url).toString())
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .also { if (c !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            c.startActivity(intent)
        } catch (_: Exception) { L.toast(c, "پیوند خبر باز نشد؛ مرورگر گوشی را بررسی کنید.") }
    }
}
