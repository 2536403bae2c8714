/*
 * Drives the calendar's screens through Robolectric: activities, popup menus, dialogs, alarms,
 * notifications, a location service and compass sensors. The helpers walk the whole view tree and
 * pick a view by its visible text, content description or tag. After each action the tests idle
 * the main looper, so that posted work runs before anything is asserted. Stored data, places and
 * preferences are read back through fresh CalendarData, Reminders and Store objects, so each check
 * sees what the screens wrote.
 */
package ir.mivavia.silent

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.Config
import android.hardware.GeomagneticField
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class CalendarScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use builds a new CalendarData and reads whatever the screens have just
     * stored.
     */
    private val data get() = CalendarData(app)
    private val tehran = ZoneId.of("Asia/Tehran")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Depth first, this lists a view followed by all of its descendants, hidden ones included.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * isShown also drops views whose ancestors are hidden, so text on closed blocks does not count
     * as shown.
     */
    private fun views(root: View) = all(root).filter { it.isShown }
    private fun shown(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun Activity.root() = window.decorView
    /**
     * Takes the first shown view whose text, content description or tag equals the label. It
     * throws NoSuchElementException if nothing matches.
     */
    private fun labelled(root: View, text: String) = views(root).first { (it as? TextView)?.text?.toString() == text || it.contentDescription == text || it.tag == text }
    /**
     * Polls up to 200 times with a 25 ms sleep, about five seconds in all, idling the main looper
     * each time. This lets work finished on other threads post its results.
     */
    private fun waitFor(done: () -> Boolean) { repeat(200) { idle(); if (done()) return; Thread.sleep(25) }; throw AssertionError("timed out") }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Calls the latest popup's click listener directly with the item at the given index, as if the
     * user had tapped it.
     */
    private fun menu(choice: Int) = ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(choice)) }
    /**
     * The minute picker is found by its content description and set without any touch.
     */
    private fun minute(root: View, value: Int) { (views(root).first { it is NumberPicker && it.contentDescription == "دقیقه" } as NumberPicker).value = value }

    @Test
    fun homeCalendarOpensOnTodayWithItsOccasionsAndPrayerTimes() {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup()
        val today = data.today()
        val page = shown(home.get().root())
        assertTrue(labelled(home.get().root(), "calendar-today").isSelected)
        data.events(today).titles.forEach { assertTrue(it, it in page) }
        // Indices 0, 2 and 4 are fajr, dhuhr and maghrib. PrayerMath.time formats them as the page
        // shows them.
        listOf(0, 2, 4).forEach { assertTrue(PrayerMath.time(data.prayers(today).minute(it)) in page) }
        // A widget or notification opens a given day: Ashura 1405 shows its occasion as a holiday.
        home.newIntent(Intent().putExtra("day", CalendarMath.gregorian(SolarDate(1405, 4, 4)).toEpochDay()))
        assertTrue(shown(home.get().root()).let { "عاشورای حسینی" in it && "تعطیل" in it })
    }

    @Test
    fun monthMovesByChevronAndBySwipeButNotByAShortDrag() {
        val a = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        val month = CalendarMath.solar(data.today())
        fun heading() = (labelled(a.root(), "calendar-heading") as TextView).text.toString()
        // Wraps a month number into 1..12: m = 13 gives 24 % 12 + 1 = 1, and m = 0 gives 11 % 12 +
        // 1 = 12, so the expected heading stays valid across the year's end.
        fun name(m: Int) = Presentation.monthName("solar", (m + 11) % 12 + 1, "fa")
        labelled(a.root(), "ماه بعد").performClick()
        assertTrue(heading().startsWith(name(month.month + 1)))
        fun drag(dx: Float) {
            val swipe = labelled(a.root(), "calendar-swipe")
            val y = swipe.height / 2f; val x = swipe.width / 2f; val t = SystemClock.uptimeMillis()
            // Sends a synthetic down, two moves and an up from the middle of the swipe area, all
            // with the same timestamp and shifted by dx.
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)
                .forEach { (action, at) -> swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + at, y, 0)) }
            idle()
        }
        // A 12 px drag is too short to count as a swipe, so the heading must still show the next
        // month.
        drag(12f)
        assertTrue(heading().startsWith(name(month.month + 1)))
        // The layout is right to left, so a drag towards the left goes back a month.
        drag(-a.root().width * .4f)
        assertTrue(heading().startsWith(name(month.month)))
        // The same drag to the right moves forward again.
        drag(a.root().width * .4f)
        assertTrue(heading().startsWith(name(month.month + 1)))
    }

    @Test
    fun dayMenuAddsANoteAndAReminderShownOnThatDayAndInTheUpcomingList() {
        val day = data.today().plusDays(2)
        // The day extra opens the calendar on a day two days ahead, and the entry screen receives
        // that same day.
        val home = Robolectric.buildActivity(CalendarActivity::class.java, Intent(app, CalendarActivity::class.java).putExtra("day", day.toEpochDay())).setup()
        labelled(home.get().root(), "افزودن یادداشت یا یادآور").performClick()
        menu(0)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(day.toEpochDay(), started.getLongExtra("day", 0))
        val entry = Robolectric.buildActivity(DayEntryActivity::class.java, started).setup().get()
        (labelled(entry.root(), "entry-title") as EditText).setText("Gift list")
        labelled(entry.root(), "entry-save").performClick()
        // Saving finishes the entry screen, which shows the note was accepted.
        assertTrue(entry.isFinishing)

        labelled(home.get().root(), "افزودن یادداشت یا یادآور").performClick()
        // The index equal to the number of categories is the first item after the category items.
        // Here it opens the reminder dialog.
        menu(DayEntries.categories.size)
        idle()
        val editor = dialog()
        (views(editor.window!!.decorView).first { it is EditText } as EditText).setText("Call the bakery")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(editor.isShowing)

        val settings = Robolectric.buildActivity(UpcomingActivity::class.java).setup().get()
        // Clicks these two labels in turn on the upcoming settings screen, then saves.
        listOf("یادداشت", "سایر یادآورها", "ذخیره").forEach { labelled(settings.root(), it).performClick() }
        // A fresh install hides the reminder and upcoming blocks; the block menu brings them back.
        labelled(home.get().root(), "home-block-day").performLongClick()
        // Item 2 of the block dialog turns on the blocks that list reminders and upcoming items.
        shadowOf(dialog()).clickOnItem(2)
        val page = shown(home.get().root())
        assertTrue(page, "Gift list" in page && "Call the bakery" in page)
        val upcoming = views(home.get().root()).first { it.tag == "upcoming-items" } as ViewFlipper
        val pages = (0 until upcoming.childCount).map { (upcoming.getChildAt(it) as TextView).text.toString() }
        // Each flipper page starts with the countdown text for two days, with the number formatted
        // by L.num in the app's digits.
        val left = L.num(app, 2) + " روز تا "
        assertTrue(pages.toString(), left + "Gift list" in pages && left + "Call the bakery" in pages)
    }

    @Test
    @Config(instrumentedPackages = ["ir.mivavia.silent"])
    fun reminderEditedAndSavedFiresAtItsTime() {
        // The app's clock is Robolectric's here (it starts in 1970), so the test can move it to the reminder's time.
        val day = data.today().plusDays(1)
        // A one-off reminder due at 10:00 Tehran time the next day. The same zone is used to build
        // the expected trigger time.
        Reminders(app).save(Reminder("rent", "Pay the rent", day.atTime(10, 0).atZone(tehran).toInstant().toEpochMilli(), "none", tehran.id))
        // The reminders extra makes the home screen list reminders, so the row can be clicked by
        // its title.
        val home = Robolectric.buildActivity(CalendarActivity::class.java, Intent(app, CalendarActivity::class.java).putExtra("reminders", true)).setup()
        labelled(home.get().root(), "Pay the rent").performClick()
        idle()
        val editor = dialog()
        val title = views(editor.window!!.decorView).first { it is EditText } as EditText
        // A blank title is refused: the dialog stays open and shows the missing-title message.
        title.setText(" ")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(editor.isShowing && "عنوان یادآور را بنویسید." in shown(editor.window!!.decorView))
        title.setText("Pay the rent today")
        // Setting the minute to 30 moves the due time to 10:30, which the alarm must match.
        minute(editor.window!!.decorView, 30)
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val due = day.atTime(10, 30).atZone(tehran).toInstant().toEpochMilli()
        // Exactly one scheduled alarm may carry the REMIND action.
        val alarm = shadowOf(home.get().getSystemService(AlarmManager::class.java)).scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "REMIND" }
        assertEquals(due, alarm.triggerAtMs)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun deliver() = ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        deliver()
        // Delivered before its time, the alarm posts nothing.
        assertTrue(nm.allNotifications.isEmpty())
        // Moves the shared clock by the remaining gap, so the second delivery happens at the due
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(due - SystemClock.uptimeMillis()))
        deliver()
        assertEquals("Pay the rent today", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun statusDateTurnedOnFromItsScreenShowsTodaysDates() {
        val screen = Robolectric.buildActivity(StatusDateActivity::class.java).setup().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.isEmpty())
        labelled(screen.root(), "نمایش روز کنار اعلان‌های گوشی").performClick()
        // The status notification is looked up by StatusDate.ID. Its title is the date, a bullet,
        // then the place name.
        fun title() = nm.getNotification(StatusDate.ID).extras.getString(Notification.EXTRA_TITLE)!!
        fun date(kind: String) = Presentation.orderedDate(Presentation.date(data.today(), kind, false, "fa", data.lunarAdjust()))
        assertEquals(date("solar") + " • " + data.place().name, title())
        labelled(screen.root(), "میلادی").performClick()
        // Choosing the Gregorian option changes which date leads the title.
        assertTrue(title().startsWith(date("gregorian")))
    }

    /**
     * Fajr today for whatever place is stored now. It is read once before the place changes and
     * once after.
     */
    private fun tehranFajr() = data.prayers(data.today()).minute(0)

    @Test
    fun placeChosenBySearchChangesThePrayerTimes() {
        val fajr = tehranFajr()
        // Automatic location is switched on first, so the end of the test can show that a
        // hand-picked place turns it off.
        Store(app).prefs.edit().putBoolean("gps.auto", true).commit()
        val search = Robolectric.buildActivity(PlaceSearchActivity::class.java).setup().get()
        val list = views(search.root()).first { it is ListView } as ListView
        // Waits until the result list has been filled.
        waitFor { list.adapter.count > 0 }
        (views(search.root()).first { it is EditText } as EditText).setText("mashh")
        // Advances the main looper by 300 ms so that delayed work posted after typing can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitFor { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        // Confirming the dialog stores the chosen place.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("مشهد", data.place().name)
        assertTrue(search.isFinishing && tehranFajr() != fajr)
        // A place picked by hand turns automatic location off.
        assertFalse(Store(app).prefs.getBoolean("gps.auto", true))
    }

    @Test
    fun locationFixThroughTheServiceChangesThePrayerTimes() {
        val fajr = tehranFajr()
        Store(app).prefs.edit().putBoolean("gps.auto", true).commit()
        AutoLocationService.resume(app)
        // Automatic location without permission starts no service.
        assertNull(shadowOf(app).peekNextStartedService())
        // Coarse permission is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Once coarse permission is granted, opening the calendar starts the service.
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        val start = shadowOf(app).nextStartedService
        assertEquals(AutoLocationService::class.java.name, start.component!!.className)
        // The service is created and started by hand from the captured intent, so the location fix
        // below reaches it.
        Robolectric.buildService(AutoLocationService::class.java, start).create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // A network fix near Shiraz with current timestamps. The stored place must take that
            // city's name.
            latitude = 29.62; longitude = 52.53; accuracy = 40f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor { data.place().name == "شیراز" }
        assertTrue(tehranFajr() != fajr)
        AutoLocationService.disable(app)
        // disable also clears the preference.
        assertFalse(Store(app).prefs.getBoolean("gps.auto", true))
    }

    @Test
    fun qiblaScreenGivesTheBearingForThePlaceFromTheCompass() {
        data.savePlace(PrayerPlace("مشهد", 36.2605, 59.6168), 0)
        // Only created, so the fake sensors are registered before start and resume can look them
        // up.
        val screen = Robolectric.buildActivity(QiblaActivity::class.java).create()
        val sensors = screen.get().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        listOf(accelerometer, magnetometer).forEach { shadowOf(sensors).addSensor(it) }
        screen.start().resume().visible()
        val root = screen.get().root()
        // Before any reading arrives, the screen shows its waiting message.
        assertTrue("در انتظار دقت کافی" in shown(root))
        // Flat phone whose top points `azimuth` degrees east of magnetic north, in a 50 µT field.
        fun point(azimuth: Double) {
            val a = Math.toRadians(azimuth)
            // A horizontal field of 30 µT along the phone's top at azimuth 0, turned by the
            // azimuth, plus -40 µT vertical, gives a 50 µT field. Gravity on z alone means the
            // phone lies flat, face up.
            listOf(magnetometer to floatArrayOf((-30 * Math.sin(a)).toFloat(), (30 * Math.cos(a)).toFloat(), -40f), accelerometer to floatArrayOf(0f, 0f, 9.81f)).forEach { (sensor, values) ->
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            }
            // Moves the clock 50 ms and idles, so the screen handles the new readings.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50)); idle()
        }
        // The declination here converts a true bearing into the magnetic azimuth that the sensors
        // report.
        val declination = GeomagneticField(36.2605f, 59.6168f, 0f, System.currentTimeMillis()).declination
        // 234.65° from true north is the qibla bearing expected for Mashhad. The screen shows it
        // rounded to one decimal and reports that the phone faces qibla.
        point(234.65 - declination)
        assertTrue(shown(root).let { L.num(app, "234.7") + "° از شمال جغرافیایی" in it && "رو به قبله هستید" in it })
        // Turned 90° away, the screen asks the user to rotate the phone.
        point(144.65 - declination)
        assertTrue("گوشی را بچرخانید تا فلش رو به بالا باشد" in shown(root))
    }

    /**
     * A solar date at the given hour, 09:00 by default, in Tehran time, as epoch milliseconds.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 9) = CalendarMath.gregorian(SolarDate(year, month, day)).atTime(hour, 0).atZone(tehran).toInstant().toEpochMilli()

    @Test
    fun recurrenceKeepsTheClockAndFollowsSolarMonths() {
        // 31 Shahrivar repeats on the last day of 30-day Mehr; 30 Esfand of leap 1403 on 29 Esfand 1404.
        assertEquals(at(1405, 7, 30), Recurrence.next(at(1405, 6, 31), "monthly", tehran, at(1405, 6, 31)))
        assertEquals(at(1404, 12, 29), Recurrence.next(at(1403, 12, 30), "yearly", tehran, at(1403, 12, 30)))
        // Nothing comes before the anchor; weekdays count from Saturday = 0; chosen dates skip the past ones.
        assertEquals(at(1405, 6, 31), Recurrence.next(at(1405, 6, 31), "daily", tehran, at(1405, 1, 1)))
        assertEquals(at(1405, 1, 3), Recurrence.next(at(1405, 1, 1), "weekdays", tehran, at(1405, 1, 1), setOf(0, 2)))
        val dates = listOf(SolarDate(1405, 1, 10), SolarDate(1405, 1, 5), SolarDate(1405, 1, 5)).map { CalendarMath.gregorian(it).toEpochDay() }
        // The two 5 Farvardin entries lie before the earliest time of 6 Farvardin, so the result
        // is 10 Farvardin.
        assertEquals(at(1405, 1, 10), Recurrence.next(at(1405, 1, 5), "dates", tehran, at(1405, 1, 6), dates = dates))
        // Weekly repeats on chosen weekdays with no days chosen have no next time.
        assertNull(Recurrence.next(at(1405, 1, 1), "weekdays", tehran, at(1405, 1, 1)))
        assertNull(Recurrence.next(at(1405, 1, 1), "none", tehran, 0))
    }

    @Test
    fun dayEntriesMoveToTheirNextRepeatAndAnAlarmNeedsAFutureTime() {
        val today = CalendarMath.gregorian(SolarDate(1405, 10, 5))
        fun birthday(day: SolarDate, repeat: String) = DayEntry("sara", "birthday", "Sara", "", CalendarMath.gregorian(day).toEpochDay(), repeat = repeat)
        // From 5 Dey 1405, a yearly 30 Azar next falls in 1406, and a monthly one falls on 30 Dey
        // 1405.
        assertEquals(CalendarMath.gregorian(SolarDate(1406, 9, 30)), DayEntries.date(birthday(SolarDate(1400, 9, 30), "yearly"), today))
        assertEquals(CalendarMath.gregorian(SolarDate(1405, 10, 30)), DayEntries.date(birthday(SolarDate(1400, 9, 30), "monthly"), today))
        assertNull(DayEntries.date(birthday(SolarDate(1400, 9, 30), "none"), today))
        // A one-off date that is still ahead stays on its own day, three days later.
        assertEquals(today.plusDays(3), DayEntries.date(birthday(SolarDate(1405, 10, 8), "none"), today))
        // A past one-off alarm is refused and nothing is stored; a yearly one gets reminder note-<id> at its next 09:00.
        assertTrue(runCatching { DayEntries.save(app, birthday(SolarDate(1400, 9, 30), "none").copy(alarm = true)) }.isFailure)
        // The failed save leaves no entry behind.
        assertTrue(DayEntries.all(app).isEmpty())
        DayEntries.save(app, birthday(SolarDate(1400, 9, 30), "yearly").copy(alarm = true))
        val reminder = Reminders(app).items().single()
        val due = java.time.Instant.ofEpochMilli(reminder.due).atZone(tehran)
        // The reminder id is "note-" plus the entry id, and it is due on 30 Azar at 09:00.
        assertEquals(listOf("note-sara", "yearly", 9, 30, 9), listOf(reminder.id, reminder.repeat, CalendarMath.solar(due.toLocalDate()).month, CalendarMath.solar(due.toLocalDate()).day, due.hour))
        assertTrue(reminder.due > System.currentTimeMillis())
    }

    @Test
    fun upcomingListKeepsItsWindowAndATemplateWidgetsOwnSettings() {
        val today = data.today()
        // A five-day window that lists only the note and reminder categories.
        Upcoming.configure(app, 5, setOf("note", "reminder"))
        listOf("Inside" to 5L, "Outside" to 6L).forEach { (title, days) -> DayEntries.save(app, DayEntry(title, "note", title, "", today.plusDays(days).toEpochDay())) }
        DayEntries.save(app, DayEntry("alarmed", "note", "Alarmed", "", today.plusDays(1).toEpochDay(), alarm = true))
        // A weekly reminder last due ten days ago is listed at its next occurrence, four days ahead.
        Reminders(app).save(Reminder("class", "Class", today.minusDays(10).atTime(9, 0).atZone(tehran).toInstant().toEpochMilli(), "weekly", tehran.id))
        // The items are sorted by day: Alarmed on day 1, Class on day 4, Inside on day 5. Outside,
        // on day 6, falls outside the window.
        assertEquals(listOf("Alarmed", "Class", "Inside"), Upcoming.items(app, null, today).map { it.title })
        // A weekly reminder last due ten days ago comes back at -10 + 14 = 4 days ahead.
        assertEquals(4L, Upcoming.items(app, null, today)[1].day - today.toEpochDay())
        // Opened from the calendar widget's editor with the -1 template id, the screen keeps its own window.
        val template = Robolectric.buildActivity(UpcomingActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).setup().get()
        (views(template.root()).first { it.contentDescription == "تعداد روز" } as NumberPicker).value = 6
        labelled(template.root(), "ذخیره").performClick()
        // The template's six days do not change the global five-day window.
        assertEquals(5, Upcoming.days(app))
        // Read with the -1 id, the six-day window includes Outside, on day 6.
        assertTrue("Outside" in Upcoming.items(app, -1, today).map { it.title })
    }
}
