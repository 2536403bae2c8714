/*
 * Checks the calendar model without any screen: prayer times against reference values, a polar
 * day, occasions and holidays, and the place catalog. Each step builds a new CalendarData over the
 * same Robolectric application, so the next instance reads a place stored by savePlace or a
 * preference written through Store.
 */
package ir.mivavia.silent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CalendarModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Reference times (fajr, sunrise, dhuhr, asr, sunset, maghrib, isha) from NOAA's solar equations, worked out apart. */
    @Test
    fun prayerTimesAgreeWithTheSolarEquations() {
        val references = listOf(
            Triple(PrayerPlace("تهران", 35.6892, 51.389), "2026-03-21", "04:43 06:07 12:12 15:39 18:17 18:35 19:22"),
            Triple(PrayerPlace("تهران", 35.6892, 51.389), "2026-06-21", "03:02 04:49 12:06 15:55 19:24 19:45 20:44"),
            Triple(PrayerPlace("مشهد", 36.2605, 59.6168), "2026-12-16", "05:05 06:36 11:27 14:00 16:18 16:39 17:30"),
            Triple(PrayerPlace("کربلا", 32.616, 44.0249, "Asia/Baghdad"), "2026-06-21", "03:17 04:57 12:06 15:48 19:15 19:35 20:31"),
        )
        for ((place, date, expected) in references) {
            CalendarData(app).savePlace(place, 0)
            val day = CalendarData(app).prayers(LocalDate.parse(date))
            // Turns each HH:mm reference into minutes after midnight, so "04:43" becomes 4 * 60 +
            // 43 = 283.
            val minutes = expected.split(' ').map { it.substringBefore(':').toInt() * 60 + it.substringAfter(':').toInt() }
            // The references are listed in their own order, but minute takes indices: 0 fajr, 1
            // sunrise, 2 dhuhr, 6 asr, 3 sunset, 4 maghrib, 7 isha. Each may differ by at most two
            // minutes.
            listOf(0, 1, 2, 6, 3, 4, 7).zip(minutes).forEach { (index, reference) ->
                assertTrue("${place.name} $date #$index ${day.minute(index)} vs $reference", abs(day.minute(index)!! - reference) <= 2)
            }
            // Midnight lies halfway between sunset and the next fajr.
            val night = day.minute(3)!! + (1440 + CalendarData(app).prayers(LocalDate.parse(date).plusDays(1)).minute(0)!! - day.minute(3)!!) / 2
            // Adding 1440 puts the next fajr after the sunset, and % 1440 wraps a midnight past
            // 24:00. With sunset 1097 and fajr 283 the result is 1097 + (1440 + 283 - 1097) / 2 =
            // 1410, which is 23:30.
            assertTrue(abs(night % 1440 - day.minute(5)!!) <= 1)
        }
    }

    @Test
    fun polarDaysHaveNoTimeForAnAngleTheSunNeverReaches() {
        // At 64° north on the June solstice the sun rises but never sinks to the isha angle, so
        // index 7 is null while sunrise is still set.
        CalendarData(app).savePlace(PrayerPlace("Oulu", 64.0, 25.0, "Europe/Helsinki"), 0)
        val day = CalendarData(app).prayers(LocalDate.parse("2026-06-21"))
        assertEquals(null, day.minute(7))
        assertTrue(day.sunrise != null)
    }

    @Test
    fun occasionsAndHolidaysThisYearAndLater() {
        val data = CalendarData(app)
        val ashura = data.events(CalendarMath.gregorian(SolarDate(1405, 4, 4)))
        assertTrue(ashura.holiday && "عاشورای حسینی" in ashura.titles)
        val nowruz = data.events(CalendarMath.gregorian(SolarDate(1406, 1, 1)))
        assertTrue(nowruz.holiday && "جشن نوروز" in nowruz.titles)
        val friday = data.events(LocalDate.parse("2026-12-18"))
        // 2026-12-18 is a Friday, so it is a holiday with no titles, while Wednesday 2026-12-16 is
        // an ordinary day.
        assertTrue(friday.holiday && friday.titles.isEmpty())
        assertFalse(data.events(LocalDate.parse("2026-12-16")).holiday)
        val sajjad = CalendarMath.gregorian(SolarDate(1405, 4, 19))
        assertFalse("شهادت امام سجاد (ع)" in data.events(sajjad).titles)
        // The occasion stays hidden until calendar.shia is true. commit writes the preference at
        // once, so the same data instance sees it on its next events call.
        Store(app).prefs.edit().putBoolean("calendar.shia", true).commit()
        assertTrue("شهادت امام سجاد (ع)" in data.events(sajjad).titles)
    }

    @Test
    fun placeSearchFindsACityByItsPersianAndLatinName() {
        // use closes the catalog at the end. search takes a country code and a name prefix in
        // either script, and single requires exactly one hit.
        PlaceCatalog(app).use { catalog ->
            assertEquals("Mashhad", catalog.search("IR", null, "مشه").single().latin)
            assertEquals("مشهد", catalog.search("IR", null, "Mashh").single().fa)
            assertEquals("Karbala", catalog.nearest(32.6, 44.0)!!.latin)
        }
    }
}
