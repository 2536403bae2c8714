/*
 * Reads the reading index and individual readings from JSON assets and opens the reader screen.
 * Entries come from the index array in reader/index.json. Lines come from the items array of
 * reader/<id>.json, where optional keys fall back to defaults.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object ReadingCatalog {
    fun entries(c: Context): List<ReadingEntry> {
        // The index is re-read and re-parsed on every call, with no caching.
        val raw = c.assets.open("reader/index.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ReadingEntry(
                o.getString("id"),
                o.getString("title"),
                o.getString("category"),
                o.getString("source"),
                o.getString("credit"),
                o.optInt("verses", 0),
            )
        }
    }

    fun lines(c: Context, id: String): List<ReadingLine> {
        // An id absent from the index throws IllegalArgumentException before any asset path is
        // built from it.
        require(entries(c).any { it.id == id })
        val raw = c.assets.open("reader/$id.json").bufferedReader().use { it.readText() }
        val arr = JSONObject(raw).getJSONArray("items")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ReadingLine(
                text = o.getString("text"),
                number = o.optInt("number", it + 1),
                note = o.optString("note"),
                after = o.optString("after"),
                translation = o.optString("translation"),
                surah = o.optInt("surah", 0),
                afterTranslation = o.optString("afterTranslation"),
                translationCredit = o.optString("translationCredit"),
                prose = o.optBoolean("prose", false),
                links = o.optJSONArray("links")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList(),
            )
        }
    }

    fun open(c: Context, id: String? = null) {
        val intent = Intent(c, ReaderActivity::class.java).apply {
            // Without an id no extra is added, leaving the choice to the reader screen.
            if (id != null) putExtra("reading", id)
        }
        c.startActivity(intent)
    }
}
