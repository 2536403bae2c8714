/*
 * Projects holidays and occasion titles for solar years 1406–1420 from recurring rules in a JSON
 * asset. The rules load once on first use. Each query moves the date back by the rule's offset,
 * converts it to the rule's calendar (Persian, Hijri with a day adjustment, or Gregorian), then
 * tests the month and the rule kind.
 */
package ir.mivavia.silent

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object FutureCalendar {
    const val FIRST = 1406
    const val LAST = 1420
    const val NOTICE = "مناسبت‌های ۱۴۰۶ تا ۱۴۲۰ بر پایهٔ قواعد فعلی محاسبه شده‌اند؛ تاریخ‌های قمری و تعطیلی‌های جدید نیازمند تأیید سالانه‌اند."
    private var rules: List<JSONObject>? = null
    /**
     * The lock re-checks the field, so later calls reuse the parsed list.
     */
    private fun rules(c: Context): List<JSONObject> = rules ?: synchronized(this) {
        rules ?: c.assets.open("iran-recurring-events.json").bufferedReader().use { r ->
            JSONArray(r.readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }
        }.also { rules = it }
    }

    fun projected(date: LocalDate) = CalendarMath.solar(date).year in FIRST..LAST

    fun events(c: Context, date: LocalDate, adjust: Int): DayEvents {
        // Outside the range the result has no holiday and no titles.
        if (!projected(date)) return DayEvents(false, emptyList())

        fun parts(day: LocalDate, kind: String) = when (kind) {
            "Persian" -> CalendarMath.solar(day).let { Triple(it.year, it.month, it.day) }
            "Hijri" -> CalendarMath.lunar(day, adjust).let { Triple(it.year, it.month, it.day) }
            else -> Triple(day.year, day.monthValue, day.dayOfMonth)
        }
        val matched = rules(c).filter { rule ->
            val anchor = date.minusDays(rule.optInt("offset", 0).toLong())
            val kind = rule.getString("calendar")
            val (_, month, day) = parts(anchor, kind)
            if (month != rule.getInt("month")) return@filter false
            when (rule.getString("rule")) {
                "simple" -> day == rule.getInt("day")
                "nth weekday of month" -> CalendarMath.weekday(anchor) == rule.getInt("weekday") &&
                    (day - 1) / 7 + 1 == rule.getInt("nth")
                "last weekday of month" -> CalendarMath.weekday(anchor) == rule.getInt("weekday") &&
                    parts(anchor.plusDays(7), kind).second != month
                "end of month" -> parts(anchor.plusDays(1), kind).second != month
                else -> false
            }
        }
        // The day is a holiday if any matched rule says so, and repeated titles appear once.
        return DayEvents(matched.any { it.optBoolean("holiday") },
            matched.map { it.getString("title") }.distinct())
    }
}
