/*
 * Loads verse translations from JSON assets, keeping only the selected translation in memory and
 * reloading it when the stored choice changes.
 */
package ir.mivavia.silent

import android.content.Context
import org.json.JSONObject

object QuranTranslations {
    val keys = listOf("gharaati", "makarem", "fooladvand", "ghomshei", "ayati", "ansarian")
    val names = listOf("قرائتی", "مکارم شیرازی", "فولادوند", "الهی قمشه‌ای", "آیتی", "انصاریان")
    private var loaded = ""
    private var values = JSONObject()

    /**
     * Falls back to fooladvand when nothing is stored or the value is not in keys.
     */
    fun selected(c: Context): String =
        Store(c).prefs.getString("reader.translation", "fooladvand").takeIf { it in keys } ?: "fooladvand"

    /**
     * Synchronized because loaded and values are shared; a verse missing from the file yields an
     * empty string.
     */
    @Synchronized
    fun verse(c: Context, surah: Int, ayah: Int): String {
        if (ayah == 0) return "به نام خداوند بخشندهٔ مهربان"
        val key = selected(c)
        if (key != loaded) {
            values = c.assets.open("reader/translation-$key.json").bufferedReader().use { JSONObject(it.readText()) }
            loaded = key
        }
        return values.optString("$surah:$ayah")
    }
}
