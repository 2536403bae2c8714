package ir.mivavia.silent

import android.content.Context
import org.json.JSONArray
import java.time.LocalDate
import java.time.ZoneId

/** The calendar's place, zone, lunar correction, occasions and prayer times, from the settings. */
class CalendarData(private val c: Context) {
    private val prefs = Store(c).prefs

    fun place() = PrayerPlace(
        prefs.getString("calendar.city", "تهران")!!,
        prefs.getFloat("calendar.lat", 35.6892f).toDouble(),
        prefs.getFloat("calendar.lon", 51.389f).toDouble(),
        prefs.getString("calendar.zone", "Asia/Tehran")!!,
    )

    fun zone(): ZoneId = runCatching { ZoneId.of(place().zone) }.getOrElse { ZoneId.of("Asia/Tehran") }

    fun today(): LocalDate = LocalDate.now(zone())

    fun lunarAdjust() = Presentation.lunarOffset(prefs.getInt("calendar.hijriAdjust", 0))

    /**
     * The official occasions of the year before FutureCalendar's range, its projection after,
     * Fridays as holidays, and the Shia calendar's titles when they are turned on.
     */
    fun events(date: LocalDate): DayEvents {
        val solar = CalendarMath.solar(date)
        val base = if (solar.year == FutureCalendar.FIRST - 1) official(c)["${solar.month}/${solar.day}"]
        else FutureCalendar.events(c, date, lunarAdjust())
        val shia = if (prefs.getBoolean("calendar.shia", false)) ShiaCalendar.titles(date, lunarAdjust()) else emptyList()
        return DayEvents(base?.holiday == true || CalendarMath.weekday(date) == 6, ((base?.titles ?: emptyList()) + shia).distinct())
    }

    fun prayers(date: LocalDate): PrayerDay = place().let { PrayerMath.day(date, it.latitude, it.longitude, zone()) }

    /** Saves the place (refused when out of range or of an unknown zone), then refreshes what shows its times. */
    fun savePlace(place: PrayerPlace, lunarAdjust: Int) {
        require(place.name.isNotBlank() && place.latitude in -89.0..89.0 && place.longitude in -180.0..180.0)
        ZoneId.of(place.zone)
        check(prefs.edit().putString("calendar.city", place.name).putFloat("calendar.lat", place.latitude.toFloat())
            .putFloat("calendar.lon", place.longitude.toFloat()).putString("calendar.zone", place.zone)
            .putInt("calendar.hijriAdjust", Presentation.lunarOffset(lunarAdjust)).commit())
        Widgets.updateAll(c)
        AzanEngine(c).reschedule(invalidate = true)
        StatusDate.refresh(c)
    }

    companion object {
        private var official: Map<String, DayEvents>? = null

        /** iran-1405-events.json: that year's official days as "simple" Persian rules, keyed "month/day". */
        private fun official(c: Context): Map<String, DayEvents> = official ?: synchronized(this) {
            official ?: c.assets.open("iran-1405-events.json").bufferedReader().use { JSONArray(it.readText()) }.let { a ->
                List(a.length()) { a.getJSONObject(it) }.groupBy { "${it.getInt("month")}/${it.getInt("day")}" }
                    .mapValues { (_, rules) -> DayEvents(rules.any { it.optBoolean("holiday") }, rules.map { it.getString("title") }) }
            }.also { official = it }
        }
    }
}
