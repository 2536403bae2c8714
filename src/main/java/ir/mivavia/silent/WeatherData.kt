/*
 * Downloads a compact forecast for the current place and stores the raw JSON in Store prefs
 * together with a place key and the receive time. read() returns it only while the place still
 * matches. series, current, details and symbol walk that JSON, and summary() combines them into a
 * temperature plus a label.
 */
package ir.mivavia.silent

import android.content.Context
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Last successfully fetched MET.no forecast, cached for one place. */
object WeatherData {
    private const val K_PLACE = "weather.place"; private const val K_DATA = "weather.data"; private const val K_UPDATED = "weather.updated"

    /**
     * Rounds to four decimals with Locale.US so the separator is '.'; for example, 35.69961,
     * 51.38899 gives "35.6996,51.3890". The same string is the cache key and the query
     * coordinates.
     */
    fun key(place: PrayerPlace): String = "%.4f,%.4f".format(Locale.US, place.latitude, place.longitude)

    /**
     * Returns null after the place changes or when the stored text does not parse.
     */
    fun read(c: Context): JSONObject? { val p = Store(c).prefs; if (p.getString(K_PLACE, "") != key(CalendarData(c).place())) return null; return runCatching { JSONObject(p.getString(K_DATA, "")!!) }.getOrNull() }

    fun update(c: Context): String {
        val place = CalendarData(c).place(); val (lat, lon) = key(place).split(',')
        val r = OnlineData.get(c, "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=$lat&lon=$lon")
        // A body that fails to parse or has no timeseries rows throws here, before prefs change,
        // so the previous cache survives.
        require(JSONObject(r.body).getJSONObject("properties").getJSONArray("timeseries").length() > 0)
        Store(c).prefs.edit().putString(K_PLACE, key(place)).putString(K_DATA, r.body).putLong(K_UPDATED, r.received).commit(); return "آب\u200cوهوا به\u200cروز شد"
    }

    fun series(json: JSONObject): JSONArray = json.getJSONObject("properties").getJSONArray("timeseries")
    fun current(json: JSONObject, now: Long = System.currentTimeMillis()): JSONObject {
        val data = series(json); var selected = data.getJSONObject(0)
        // Keeps the last row at or before now and stops at the first future row, which relies on
        // ascending times. Rows 12:00, 13:00, 14:00 at 13:20 give 13:00. If every row is in the
        // future, row 0 is used.
        for (i in 0 until data.length()) { val item = data.getJSONObject(i); if (Instant.parse(item.getString("time")).toEpochMilli() > now) break; selected = item }
        return selected
    }
    fun details(row: JSONObject): JSONObject = row.getJSONObject("data").getJSONObject("instant").getJSONObject("details")
    fun symbol(row: JSONObject): String {
        // Prefers the shortest period present and falls back to "cloudy" when none exists.
        val data = row.getJSONObject("data"); val period = data.optJSONObject("next_1_hours") ?: data.optJSONObject("next_6_hours") ?: data.optJSONObject("next_12_hours")
        return period?.optJSONObject("summary")?.optString("symbol_code") ?: "cloudy"
    }
    /**
     * The first match wins, so "rainandthunder" takes the thunder label.
     */
    fun label(symbol: String): String = when { "thunder" in symbol -> "رعدوبرق"; "snow" in symbol -> "برفی"; "rain" in symbol || "sleet" in symbol -> "بارانی"; "fog" in symbol -> "مه\u200cآلود"; "clearsky" in symbol -> "صاف"; "fair" in symbol -> "کمی ابری"; "partly" in symbol -> "نیمه\u200cابری"; else -> "ابری" }

    /**
     * toInt truncates toward zero: 12.9 shows 12 and -0.7 shows 0.
     */
    fun summary(c: Context): String { val w = read(c) ?: return L.tr(c, "برای دریافت آب\u200cوهوا لمس کنید"); val entry = current(w); return L.num(c, details(entry).getDouble("air_temperature").toInt()) + "° • " + L.tr(c, label(symbol(entry))) }
}
