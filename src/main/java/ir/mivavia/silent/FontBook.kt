/*
 * Picks the app's typeface, imports user-supplied font files and applies the chosen face to view
 * trees. selected reads the stored key and falls back to vazirmatn when the key is unknown or has
 * no usable font. face turns a key into a Typeface from a bundled asset or an imported file, and
 * caches the result. import writes into the same directory that face reads from, then evicts the
 * cached entry for the replaced file.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream

/** Font selection, import and face resolution. */
object FontBook {
    /**
     * keys and names line up by index, and a key is also the imported file's name, so mitra is
     * stored as mitra.ttf.
     */
    val keys = listOf("system", "vazirmatn", "mitra", "iransans", "homa", "nazanin")
    val names = listOf(
        "پیش‌فرض گوشی", "وزیرمتن • داخلی", "میترا", "ایران‌سنس", "هما", "نازنین",
    )
    /**
     * Asset faces use a "bundled." key with time 0; file faces use the absolute path with the
     * file's last-modified time, so a replaced file is reloaded.
     */
    private val cache = mutableMapOf<String, Pair<Long, Typeface>>()

    private fun directory(c: Context): File {
        // Device-protected storage can be read before the user first unlocks after boot; mkdirs
        // runs on every call.
        val protected = c.createDeviceProtectedStorageContext()
        return File(protected.filesDir, "fonts").also { it.mkdirs() }
    }
    /**
     * An unknown key resolves to system.ttf instead of failing.
     */
    private fun file(c: Context, key: String) =
        File(directory(c), "${if (key in keys) key else "system"}.ttf")

    /**
     * These three need no imported file because face can build them from the platform or from
     * assets.
     */
    fun exists(c: Context, key: String): Boolean =
        key in listOf("system", "vazirmatn", "iransans") || file(c, key).isFile

    /** Selected face for a widget-specific instance or the global default. */
    fun selected(c: Context, widget: Int? = null): String {
        val p = Store(c).prefs
        // A widget without its own font uses the global one, then vazirmatn.
        val value = if (widget != null) p.getString("widget.$widget.font", p.getString("font", "vazirmatn"))
            else p.getString("font", "vazirmatn")
        // For example, a stored "homa" with no homa.ttf yields "vazirmatn".
        return value?.takeIf { it in keys && exists(c, it) } ?: "vazirmatn"
    }

    fun face(c: Context, key: String = selected(c)): Typeface {
        if (key == "system") return Typeface.create("sans-serif", Typeface.NORMAL)
        if (key == "vazirmatn") {
            return cache.getOrPut("bundled.vazirmatn") { 0L to
                Typeface.createFromAsset(c.assets, "fonts/Vazirmatn-Regular.ttf") }.second
        }
        val f = file(c, key)
        // An imported iransans file takes precedence over the bundled asset.
        if (key == "iransans" && !f.isFile) return cache.getOrPut("bundled.iransans") { 0L to
            Typeface.createFromAsset(c.assets, "fonts/IRANSans.ttf") }.second
        if (!f.isFile) return Typeface.DEFAULT
        val cached = cache[f.absolutePath]
        // Reuses the face only if the file is unchanged since it was loaded.
        if (cached != null && cached.first == f.lastModified()) return cached.second
        return try {
            // Faces that fail to load are not cached, so the next call tries again.
            Typeface.createFromFile(f).also { cache[f.absolutePath] = f.lastModified() to it }
        } catch (_: Exception) { Typeface.DEFAULT }
    }

    fun import(c: Context, key: String, uri: Uri) {
        require(key in keys && key != "system")
        // Build into a sibling file and rename only after the font passes the glyph check.
        val temp = File(directory(c), "incoming.tmp")
        try {
            c.contentResolver.openInputStream(uri).use { input ->
                require(input != null)
                FileOutputStream(temp).use { out ->
                    val buffer = ByteArray(16 * 1024)
                    var size = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The total is checked before each chunk is written, so exactly 8 MiB
                        // passes but one more byte stops the copy.
                        require(size <= 8 * 1024 * 1024) { "حجم فونت باید کمتر از ۸ مگابایت باشد" }
                        out.write(buffer, 0, read)
                    }
                }
            }
            val face = Typeface.createFromFile(temp)
            val paint = Paint().apply { typeface = face }
            // The font must contain both the letter and the digit zero.
            require(paint.hasGlyph("م") && paint.hasGlyph("0")) {
                "این فایل، فونت مناسب فارسی و عربی نیست"
            }
            val target = file(c, key)
            check(temp.renameTo(target)) { "ذخیرهٔ فونت انجام نشد" }
            // Ensures the next face call reloads from the new file.
            cache.remove(target.absolutePath)
        } finally { temp.delete() }
    }

    /** Sweep one hierarchy while keeping each text view's bold weight. */
    fun apply(view: View, c: Context = view.context) = walk(face(c), view)
    private fun walk(face: Typeface, v: View) {
        // Only the bold flag of the current face carries over to the new face.
        if (v is TextView) v.typeface = Typeface.create(face, if (v.typeface?.isBold == true) Typeface.BOLD else Typeface.NORMAL)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(face, v.getChildAt(i))
    }
}
