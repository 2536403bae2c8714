/*
 * Turns calendar day entries such as notes, vows, birthdays, occasions and shopping lists into and
 * out of the JSON objects kept by Notes, checks them before saving, and opens the matching editor
 * screen. save validates every field and works out the next due time from the entry's date, time
 * and zone. It then writes the note JSON and either stores or deletes the "note-" reminder for it.
 * If any of that throws, the stored notes list is put back from a snapshot taken beforehand.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object DayEntries {
    /**
     * Includes zakat and khums, yet decode and save reject those two and open sends them to
     * DuesActivity instead.
     */
    val categories = listOf(
        "note", "zakat", "khums", "nazr",
        "birthday", "occasion", "shopping"
    )

    /**
     * Also labels shia and eid, which are not in categories; any other key gets the generic
     * fallback label.
     */
    fun label(key: String): String = when (key) {
        "note" -> "یادداشت"
        "shopping" -> "خرید"
        "zakat" -> "زکات"
        "khums" -> "خمس"
        "nazr" -> "نذری"
        "shia" -> "ایام شیعی"
        "eid" -> "اعیاد"
        "birthday" -> "تولد"
        "occasion" -> "مناسبت"
        else -> "سایر یادآورها"
    }

    fun icon(key: String): String = when (key) {
        "note" -> "notes"
        "shopping" -> "shopping"
        "zakat", "khums", "nazr", "shia", "eid" -> "prayer"
        "birthday", "occasion" -> "calendar"
        else -> "timer"
    }

    fun all(c: Context): List<DayEntry> =
        Notes.read(c).mapNotNull(::decode)

    fun read(c: Context, id: String): DayEntry? =
        Notes.read(c).firstOrNull { it.optString("id") == id }?.let(::decode)

    /**
     * Reminder ids are built in save as "note-" plus the entry id, so any other id yields null.
     */
    fun fromReminder(c: Context, id: String): DayEntry? =
        if (id.startsWith("note-")) read(c, id.removePrefix("note-")) else null

    /**
     * Missing required fields (category, id, title, eventDay) throw inside runCatching and become
     * null, so all() silently skips malformed rows.
     */
    fun decode(o: JSONObject): DayEntry? = runCatching {
        val category = o.getString("category")
        if (category !in categories || category in listOf("zakat", "khums")) return null

        // Check marks are stored as item positions, e.g. "0,2" checks the first and third items;
        // empty or non-numeric pieces are dropped.
        val checked = o.optString("checked")
            .split(',')
            .mapNotNull(String::toIntOrNull)
            .toSet()

        val rows = o.optJSONArray("purchase.items") ?: JSONArray()
        // Checked state follows position only, so reordering rows without rewriting "checked"
        // moves the marks.
        val items = (0 until rows.length()).map { i ->
            val item = rows.getJSONObject(i)
            PurchaseItem(
                id = item.getString("id"),
                text = item.getString("text"),
                checked = checked.contains(i)
            )
        }

        DayEntry(
            id = o.getString("id"),
            category = category,
            title = o.getString("title"),
            body = o.optString("body"),
            day = o.getLong("eventDay"),
            hour = o.optInt("hour", 9),
            minute = o.optInt("minute", 0),
            repeat = o.optString("repeat", "none"),
            alarm = o.optBoolean("alarm", false),
            zone = o.optString("zone", "Asia/Tehran"),
            items = items,
            amount = o.optString("amount"),
            currency = o.optString("currency", "تومان"),
            lock = o.optBoolean("lock", false)
        )
    }.getOrNull()

    /**
     * For shopping entries the body becomes the item texts joined by newlines and kind becomes
     * "check", whatever e.body held; "date" is a display string derived from eventDay.
     */
    fun json(e: DayEntry): JSONObject {
        val rows = JSONArray()
        e.items.forEach { rows.put(JSONObject().put("id", it.id).put("text", it.text)) }
        return JSONObject()
            .put("id", e.id)
            .put("category", e.category)
            .put("title", e.title)
            .put("body", if (e.category == "shopping") e.items.joinToString("\n") { it.text } else e.body)
            .put("kind", if (e.category == "shopping") "check" else "note")
            .put("checked", e.items.mapIndexedNotNull { i, item -> if (item.checked) i else null }.joinToString(","))
            .put("eventDay", e.day)
            .put("hour", e.hour)
            .put("minute", e.minute)
            .put("repeat", e.repeat)
            .put("alarm", e.alarm)
            .put("zone", e.zone)
            .put("purchase.items", rows)
            .put("amount", e.amount)
            .put("currency", e.currency)
            .put("lock", e.lock)
            .put("date", Presentation.orderedDate(
                Presentation.date(LocalDate.ofEpochDay(e.day), "solar", false, "fa")
            ))
    }

    fun save(c: Context, e: DayEntry, now: Long = System.currentTimeMillis()) {
        require(e.category in categories && e.category !in listOf("khums", "zakat"))
        require(e.title.isNotBlank() && e.title.length <= 200 && e.body.length <= 6_000) {
            "عنوان را بنویسید"
        }
        require(e.hour in 0..23 && e.minute in 0..59 &&
            e.repeat in listOf("none", "monthly", "yearly")
        )
        // Item ids must be unique, there can be at most 100 items, and each text must be non-blank
        // and at most 200 characters.
        require(e.items.size <= 100 &&
            e.items.map(PurchaseItem::id).distinct().size == e.items.size &&
            e.items.all { it.text.isNotBlank() && it.text.length <= 200 }
        ) { "حداکثر ۱۰۰ قلم خرید با عنوان مشخص" }
        require(e.category != "shopping" || e.items.isNotEmpty()) { "حداقل یک قلم خرید اضافه کنید" }
        // The result is not kept, so only a throw from Dues.amount affects the save.
        if (e.amount.isNotBlank()) Dues.amount(e.amount)

        val zone = ZoneId.of(e.zone)
        // The entry's wall-clock time in its own zone, e.g. day 0 at 9:00 is 1970-01-01T09:00 in
        // that zone, converted to epoch milliseconds.
        val anchor = LocalDate.ofEpochDay(e.day)
            .atTime(e.hour, e.minute)
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
        // A future anchor is used as is; a past one is replaced by the next recurrence after now.
        // A null result makes an alarm impossible, as checked next.
        val due = anchor.takeIf { it > now } ?: Recurrence.next(anchor, e.repeat, zone, now)
        require(!e.alarm || due != null) {
            "برای هشدار، تاریخ و ساعت آینده را انتخاب کنید"
        }

        val p = Store(c).prefs
        // Snapshot for rollback; the "[]" default restores an empty list when nothing was stored
        // yet.
        val before = p.getString("notes.items", "[]")
        try {
            Notes.save(c, json(e))
            if (e.alarm) {
                Reminders(c).save(
                    Reminder(
                        id = "note-${e.id}",
                        title = e.title,
                        due = due!!,
                        repeat = e.repeat,
                        zone = zone.id,
                        anchor = anchor,
                        lockScreen = e.lock
                    )
                )
            } else {
                // Turning the alarm off removes any reminder left by an earlier save of this
                // entry.
                Reminders(c).delete("note-${e.id}")
            }
        } catch (t: Exception) {
            // Roll the stored notes back to their state before this save
            p.edit().putString("notes.items", before).commit()
            // Widgets are refreshed so they match the restored notes before the error is rethrown.
            Widgets.updateAll(c)
            throw t
        }
    }

    fun remove(c: Context, id: String) {
        Notes.remove(c, id)
    }

    fun open(a: Activity, category: String, date: LocalDate, id: String? = null) {
        if (category in listOf("khums", "zakat")) {
            a.startActivity(
                Intent(a, DuesActivity::class.java)
                    .putExtra("newKind", if (category == "khums") "خمس" else "زکات")
                    .putExtra("day", date.toEpochDay())
            )
        } else {
            val intent = Intent(a, DayEntryActivity::class.java)
                .putExtra("category", category)
                .putExtra("day", date.toEpochDay())
            if (id != null) intent.putExtra("entry", id)
            a.startActivity(intent)
        }
    }

    /**
     * Gives the entry's own day when it is today or later; otherwise it gives the first recurrence
     * at or after midnight today in the entry's zone, or null when Recurrence finds none.
     */
    fun date(e: DayEntry, today: LocalDate): LocalDate? {
        val original = LocalDate.ofEpochDay(e.day)
        if (original >= today) return original
        val zone = ZoneId.of(e.zone)
        val anchor = original.atTime(e.hour, e.minute).atZone(zone).toInstant().toEpochMilli()
        val next = Recurrence.next(
            anchor,
            e.repeat,
            zone,
            today.atStartOfDay(zone).toInstant().toEpochMilli() - 1
        ) ?: return null
        return Instant.ofEpochMilli(next).atZone(zone).toLocalDate()
    }
}
