/*
 * Keeps notes as one JSON array string under "notes.items" in Store's prefs. Each change reads the
 * whole list, edits it and writes the whole array back with commit. save drops any note with the
 * same id and appends the new one, so the last element is the most recently saved note. Removing a
 * note also deletes its "note-" reminder, and save and remove refresh the widgets.
 */
package ir.mivavia.silent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Notes {
    fun detachReminder(c: Context, reminder: String) {
        // Reminder ids for notes are "note-" plus the note id, the same form remove uses; other
        // reminders are ignored.
        if (!reminder.startsWith("note-")) return
        val id = reminder.removePrefix("note-")
        val notes = read(c)
        val n = notes.firstOrNull { it.optString("id") == id && (it.optString("kind") == "daily" || it.has("category")) } ?: return
        // n is the same object that is in notes, so this change is written back with the rest.
        // Notes with a category keep their kind and get alarm=false; daily notes without one
        // become plain notes.
        if (n.has("category")) n.put("alarm", false) else n.put("kind", "note")
        val arr = JSONArray()
        notes.forEach { arr.put(it) }
        check(Store(c).prefs.edit().putString("notes.items", arr.toString()).commit())
    }
    /**
     * Any parse failure, including an element that is not an object, gives an empty list rather
     * than an error.
     */
    fun read(c: Context): List<JSONObject> = try {
        val arr = JSONArray(Store(c).prefs.getString("notes.items", "[]"))
        List(arr.length()) { arr.getJSONObject(it) }
    } catch (e: Throwable) { emptyList() }
    fun save(c: Context, note: JSONObject) {
        val arr = JSONArray()
        val current = read(c)
        // Allows at most 500 notes, but replacing an existing id is allowed even at the cap;
        // otherwise it throws IllegalArgumentException.
        require(current.size < 500 || current.any { it.optString("id") == note.getString("id") }) { "حداکثر ۵۰۰ یادداشت؛ پیش از افزودن، یکی را حذف کنید" }
        (current.filter { it.optString("id") != note.getString("id") } + note).forEach { arr.put(it) }
        Store(c).prefs.edit().putString("notes.items", arr.toString()).commit()
        Widgets.updateAll(c)
    }
    fun remove(c: Context, id: String) {
        val arr = JSONArray()
        read(c).filter { it.optString("id") != id }.forEach { arr.put(it) }
        Store(c).prefs.edit().putString("notes.items", arr.toString()).commit()
        Reminders(c).delete("note-$id")
        Widgets.updateAll(c)
    }
    fun summary(c: Context, id: String? = null): String {
        val notes = read(c)
        // With no id this takes the newest note, because save appends.
        val n = (if (id != null) notes.firstOrNull { it.optString("id") == id } else notes.lastOrNull())
            ?: return L.tr(c, if (id != null) "این یادداشت حذف شده است" else "هنوز یادداشتی ثبت نشده است")
        return n.optString("title") + "\n" + n.optString("body")
    }
}
