/*
 * Maps the reader's font choice to a bundled asset font and caches each loaded Typeface by path.
 * The names list and the files list are parallel, and the stored preference is an index into both.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Typeface

object ReaderFonts {
    val names = listOf(
        "امیری قرآن رنگی",
        "امیری قرآن",
        "نسخ عربی",
        "کوفی عربی",
        "شهرزاد",
        "وزیرمتن",
        "ایران\u200cسنس",
    )

    val files = listOf(
        "reader/AmiriQuranColored.ttf",
        "reader/AmiriQuran.ttf",
        "reader/NotoNaskhArabic.ttf",
        "reader/NotoKufiArabic.ttf",
        "reader/ScheherazadeNew.ttf",
        "fonts/Vazirmatn-Regular.ttf",
        "fonts/IRANSans.ttf",
    )

    /**
     * An out-of-range stored value is clamped, so 9 gives 6 and -1 gives 0.
     */
    fun selected(c: Context): Int = Store(c).prefs.getInt("reader.font", 0).coerceIn(0, files.lastIndex)

    private val cache = mutableMapOf<String, Typeface>()

    /**
     * Each asset file is read at most once, and later calls reuse the cached Typeface.
     */
    private fun load(c: Context, file: String): Typeface =
        cache.getOrPut(file) { Typeface.createFromAsset(c.assets, file) }

    /* On dark backgrounds the colored Amiri Quran (index 0) is replaced by the plain one. */
    fun onSurface(c: Context, darkBackground: Boolean): Typeface =
        load(c, files[if (darkBackground && selected(c) == 0) 1 else selected(c)])

    fun face(c: Context): Typeface = load(c, files[selected(c)])
}
