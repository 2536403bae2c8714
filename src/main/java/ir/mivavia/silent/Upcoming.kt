/*
 * Builds a sorted, cached list of upcoming items from day entries, open reminders and calendar
 * titles, covering a configurable window of days, and opens the matching screen for a chosen item.
 * Settings are read per widget, with a fallback to the global keys. configure writes the settings,
 * drops the cache and refreshes the widgets. items builds a signature from its inputs and returns
 * the cached list while that signature is unchanged.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Upcoming {
    val categories = DayEntries.categories + listOf("shia", "eid", "reminder")
    private val defaults = setOf("birthday", "occasion", "eid")
    /**
     * Holds one entry: the signature built in items and the list computed for it. It is Volatile
     * so a list stored by one thread is seen by others.
     */
    @Volatile private var cache: Pair<String, List<UpcomingItem>>? = null

    private fun prefix(widget: Int?) = if (widget == null) "upcoming" else "widget.$widget.upcoming"
    /**
     * A widget-specific value wins, then the global key, then 10. The result is clamped, so a
     * stored 0 reads as 1 and 500 reads as 365.
     */
    fun days(c: Context, widget: Int? = null): Int = Store(c).prefs.getInt("${prefix(widget)}.days", Store(c).prefs.getInt("upcoming.days", 10)).coerceIn(1, 365)
    fun selected(c: Context, widget: Int? = null): Set<String> {
        val p = Store(c).prefs
        // Stored names that are no longer in categories are dropped instead of being passed on.
        return p.getStringSet("${prefix(widget)}.kinds", p.getStringSet("upcoming.kinds", defaults))!!.filter { it in categories }.toSet()
    }

    fun configure(c: Context, days: Int, kinds: Set<String>, widget: Int? = null) {
        require(days in 1..365 && kinds.all { it in categories })
        // commit writes synchronously, so the widgets refreshed below read the new values; check
        // throws if the write fails.
        check(Store(c).prefs.edit().putInt("${prefix(widget)}.days", days).putStringSet("${prefix(widget)}.kinds", kinds.toSet()).commit())
        clear()
        Widgets.updateAll(c)
    }

    fun clear() { cache = null }

    private fun eid(t: String) = listOf("عید", "نوروز", "\u0646\u06cc\u0645\u0647\u0654 \u0634\u0639\u0628\u0627\u0646", "مبعث", "میلاد", "ولادت").any(t::contains)
    private fun religious(t: String) = listOf("امام", "حضرت", "پیامبر", "فاطمه", "حسین", "حسنی", "عاشورا", "تاسوعا", "اربعین", "قدر", "قرآن", "رحلت", "غدیر", "مباهله", "دحوالارض", "بقیع").any(t::contains)

    fun items(c: Context, widget: Int? = null, today: LocalDate = CalendarData(c).today()): List<UpcomingItem> {
        val p = Store(c).prefs
        val window = days(c, widget)
        val kinds = selected(c, widget)
        // Cache signature covers every input that can change the result
        val key = listOf(today, window, kinds.sorted(), p.getString("notes.items", "[]"), p.getString("reminders", "[]"), p.getInt("calendar.hijriAdjust", 0), p.getBoolean("calendar.shia", false), CalendarData(c).zone()).joinToString("|")
        cache?.takeIf { it.first == key }?.let { return it.second }
        val end = today.plusDays(window.toLong())
        val out = mutableListOf<UpcomingItem>()
        val entries = DayEntries.all(c)
        entries.filter { it.category in kinds }.forEach { e ->
            DayEntries.date(e, today)?.takeIf { it <= end }?.let { out += UpcomingItem("entry:${e.id}", e.title, e.category, it.toEpochDay(), "entry", e.id) }
        }
        // A reminder whose id is "note-" plus an entry id is skipped, because that entry was
        // already added above.
        val linked = entries.map { "note-${it.id}" }.toSet()
        Reminders(c).items().filter { it.status != "done" && it.id !in linked }.forEach { r ->
            val fin = Dues.read(c, r.id)
            // Reminders with a dues record whose kind matches one of the two fixed labels get that
            // category ahead of the note and reminder cases.
            val cat = when { fin?.kind == "خمس" -> "khums"; fin?.kind == "زکات" -> "zakat"; r.id.startsWith("note-") -> "note"; else -> "reminder" }
            val zone = ZoneId.of(r.zone)
            var day = Instant.ofEpochMilli(r.due).atZone(zone).toLocalDate()
            // For a past due date, Recurrence.next is asked for an occurrence relative to one
            // millisecond before the start of today in the reminder's zone. If it returns null,
            // the day stays in the past and the check below drops the item.
            if (day < today) Recurrence.next(r.anchor, r.repeat, zone, today.atStartOfDay(zone).toInstant().toEpochMilli() - 1, r.weekdays, r.dates)?.let { day = Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
            if (cat in kinds && !day.isBefore(today) && !day.isAfter(end)) out += UpcomingItem("reminder:${r.id}", r.title, cat, day.toEpochDay(), if (fin != null) "dues" else "reminder", r.id)
        }
        if (kinds.any { it in setOf("occasion", "shia", "eid") }) {
            val cal = CalendarData(c)
            // The range is inclusive, so a window of 10 scans 11 days, today through today plus
            // 10, the same end bound used for entries.
            for (offset in 0..window) {
                val d = today.plusDays(offset.toLong())
                val titles = cal.events(d).titles + ShiaCalendar.titles(d, cal.lunarAdjust())
                titles.distinct().forEach { t ->
                    val cat = if (eid(t)) "eid" else if (religious(t)) "shia" else "occasion"
                    if (cat in kinds) out += UpcomingItem("calendar:$d:$t", t, cat, d.toEpochDay(), "calendar")
                }
            }
        }
        val sorted = out.distinctBy { it.key }.sortedWith(compareBy<UpcomingItem> { it.day }.thenBy { it.category }.thenBy { it.title })
        cache = key to sorted
        return sorted
    }

    fun open(a: Activity, item: UpcomingItem) {
        when (item.target) {
            "entry" -> a.startActivity(Intent(a, DayEntryActivity::class.java).putExtra("entry", item.targetId))
            "dues" -> a.startActivity(Intent(a, DuesActivity::class.java).putExtra("editId", item.targetId))
            else -> a.startActivity(Intent(a, CalendarActivity::class.java).putExtra("day", item.day).putExtra("reminders", item.target == "reminder"))
        }
    }
}
