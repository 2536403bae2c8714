/*
 * Keeps each reminder's due as a JSON string in shared preferences, together with a capped payment
 * history and a lazily loaded catalog of giving messages from an asset. Saving a due writes it
 * first and puts back the old string if saving the reminder throws. Marking a due paid records a
 * history entry for that token and then completes the reminder.
 */
package ir.mivavia.silent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Dues {
    /**
     * Bad JSON or a missing field yields null, the same as an absent entry.
     */
    fun read(c: Context, id: String): DueRecord? = runCatching {
        Store(c).prefs.getString("dues.$id", null)?.let {
            val j = JSONObject(it)
            DueRecord(j.getString("kind"), j.getString("amount"), j.getString("currency"), j.optString("note"))
        }
    }.getOrNull()

    // Strips separators, turns any decimal digits into ASCII ones and accepts only a positive whole number.
    fun amount(value: String): String {
        val clean = value.trim().filterNot { it == ',' || it == '٬' || it == ' ' }
            .map { val d = Character.digit(it, 10); if (d >= 0) ('0' + d) else it }.joinToString("")
        // For example "1,250" becomes "1250", while "0", "12.5" or nineteen digits throw
        // IllegalArgumentException.
        require(clean.matches(Regex("[0-9]{1,18}")) && clean.toLong() > 0) {
            "مبلغ را به صورت عدد صحیح و بزرگ‌تر از صفر وارد کنید"
        }
        return clean.toLong().toString()
    }

    fun formatted(c: Context, r: DueRecord): String = FinanceNumbers.display(r.amount) + " " + L.tr(c, r.currency)

    fun save(c: Context, id: String, r: DueRecord, reminder: Reminder) {
        require(r.kind in listOf("خمس", "زکات") && r.currency in listOf("تومان", "ریال"))
        // Used only to validate; the normalized result is discarded.
        amount(r.amount)
        val p = Store(c).prefs
        val key = "dues.$id"
        val old = p.getString(key, null)
        val j = JSONObject().put("kind", r.kind).put("amount", r.amount).put("currency", r.currency).put("note", r.note.take(500))
        // commit is synchronous, so a failed write throws here before the reminder is touched.
        check(p.edit().putString(key, j.toString()).commit())
        try { Reminders(c).save(reminder) } catch (e: Exception) { p.edit().putString(key, old).commit(); throw e }
    }

    fun remove(c: Context, id: String) {
        val p = Store(c).prefs
        val history = history(c)
        val keep = JSONArray()
        for (i in 0 until history.length()) history.getJSONObject(i).let { if (it.optString("reminder") != id) keep.put(it) }
        p.edit().remove("dues.$id").putString("dues.history", keep.toString()).commit()
    }

    fun history(c: Context): JSONArray = runCatching { JSONArray(Store(c).prefs.getString("dues.history", "[]")) }.getOrDefault(JSONArray())

    fun paid(c: Context, r: Reminder) {
        val due = read(c, r.id) ?: return
        // Proceeds only for an existing, not-done reminder whose token matches.
        val current = Reminders(c).items().firstOrNull { it.id == r.id && it.token == r.token && it.status != "done" } ?: return
        val history = history(c)
        // A token already in history is not added again, but the reminder is still marked done.
        if ((0 until history.length()).none { history.getJSONObject(it).optString("token") == r.token }) {
            val next = JSONArray()
            // Keeps at most the last 199 entries, so history holds at most 200 with the new one.
            for (i in maxOf(history.length() - 199, 0) until history.length()) next.put(history.getJSONObject(i))
            next.put(JSONObject().put("reminder", r.id).put("token", r.token).put("at", System.currentTimeMillis())
                .put("kind", due.kind).put("amount", due.amount).put("currency", due.currency))
            check(Store(c).prefs.edit().putString("dues.history", next.toString()).commit())
        }
        Reminders(c).done(current.id, current.token)
    }

    @Volatile private var catalog: List<GivingMessage>? = null
    /**
     * Double-checked locking on the volatile field parses the asset at most once per process.
     */
    fun messages(c: Context): List<GivingMessage> = catalog ?: synchronized(this) {
        catalog ?: JSONArray(c.assets.open("giving-messages.json").bufferedReader().use { it.readText() }).let { a ->
            List(a.length()) { index -> a.getJSONObject(index).let { GivingMessage(it.getString("id"), it.getString("text"), it.getString("arabic"), it.getString("reference"), it.getString("source")) } }.also { catalog = it }
        }
    }

    // Picks the same message every time for a given reminder occurrence.
    fun message(c: Context, r: Reminder): GivingMessage {
        val list = messages(c)
        // Masking the sign bit keeps the index non-negative.
        val h = ("${r.id}:${r.anchor}:${r.token}").hashCode() and Int.MAX_VALUE
        return list[h % list.size]
    }
}
