/*
 * Robolectric tests of the Leitner study boxes: building and reviewing a box through its screens,
 * grading, round order, reminder schedules, alarm delivery and xlsx import and export. Screens are
 * driven by tagged views through PersonalKit, and storage is read back with Leitner.read, so each
 * test leaves exactly one box stored. An alarm is delivered by handing its saved intent and
 * trigger time to LeitnerAlarm.receive rather than by waiting for it.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.dialogView
import ir.mivavia.silent.PersonalKit.ok
import ir.mivavia.silent.PersonalKit.settle
import ir.mivavia.silent.PersonalKit.tagged
import ir.mivavia.silent.PersonalKit.tap
import ir.mivavia.silent.PersonalKit.views
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LeitnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L
    /**
     * Fails unless exactly one box is stored, since single() throws on zero boxes or several.
     */
    private fun box() = Leitner.read(app).single()
    /**
     * Runs the full lifecycle through setup(), passing the box id in the box extra.
     */
    private fun open(type: Class<out Activity>, box: String) = Robolectric.buildActivity(type, Intent(app, type).putExtra("box", box)).setup().get()

    @Test
    fun boxIsMadeFilledReviewedAndReminds() {
        val list = Robolectric.buildActivity(LeitnerActivity::class.java).setup().get()
        // The add button opens a dialog; ok() presses its positive button and drains the looper,
        // and only after that does the new box exist.
        tap(list, "study-box-add")
        tagged<EditText>(dialogView(), "study-name").setText("آلمانی")
        ok()
        val id = box().id
        for ((front, back) in listOf("Hund" to "سگ", "Katze" to "گربه")) {
            val editor = open(StudyCardEditorActivity::class.java, id)
            tagged<EditText>(editor, "study-front").setText(front)
            tagged<EditText>(editor, "study-back").setText(back)
            tap(editor, "study-card-save")
            assertTrue(editor.isFinishing)
        }
        // Exact alarms are allowed so the settings save can schedule; single() below then requires
        // exactly one alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val settings = open(LeitnerSettingsActivity::class.java, id)
        views(settings.window.decorView).filterIsInstance<Switch>().first().isChecked = true
        tap(settings, "study-schedule-save")
        val alarm = shadowOf(settings.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Delivers the alarm with its own trigger time, so it counts as on time and is not ignored
        // as late.
        LeitnerAlarm.receive(app, shadowOf(alarm.operation).savedIntent, alarm.triggerAtMs)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = nm.getNotification("study:$id", 850)
        // Either card may be the one shown, so the text is checked against both fronts.
        assertTrue(shown.extras.getString("android.text") in listOf("Hund", "Katze"))
        assertEquals(ReminderAudioService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Opens the review screen from the notification's own content intent; flip then known is
        // expected to finish it and cancel the notification.
        val tapped = Robolectric.buildActivity(LeitnerReviewActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        tap(tapped, "study-flip"); tap(tapped, "study-known")
        assertTrue(tapped.isFinishing)
        assertNull(nm.getNotification("study:$id", 850))
        // A second review opened by box id; flip then again grades the remaining card as not
        // known.
        val review = open(LeitnerReviewActivity::class.java, id)
        tap(review, "study-flip"); tap(review, "study-again")
        // Sorted by level, the known card is at level 2 with due 2 days after seen (172,800,000
        // ms), and the again card is at level 1 with 1 day (86,400,000 ms).
        assertEquals(listOf(2 to 2 * day, 1 to day), box().cards.sortedByDescending { it.level }.map { it.level to it.due - it.seen })
    }

    @Test
    fun exportedWorkbookImportsBackAndBlankFrontIsRefused() {
        // A two-line front, a back with & and <b>, and a numeric-looking front must all survive
        // export and import unchanged.
        Leitner.save(app, listOf(StudyBox(name = "شعر", cards = listOf(StudyCard(front = "رو\nدو خط", back = "پشت & <b>", source = "حافظ"), StudyCard(front = "42", back = "x")))))
        // Compares only front, back and source, so ids and schedule fields are left out of the
        // round-trip check.
        fun cards() = box().cards.map { Triple(it.front, it.back, it.source) }
        val before = cards()
        val uri = Uri.parse("content://docs/cards.xlsx")
        val file = ByteArrayOutputStream()
        // Export writes into the in-memory buffer, and each import opens a fresh stream over its
        // current bytes, so import reads back what export wrote.
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(file.toByteArray()) }
        val list = Robolectric.buildActivity(LeitnerActivity::class.java).setup().get()
        // Taps a file button, answers the picker it started with uri, then polls until a new
        // dialog shows or the status text loses its in-progress prefix.
        fun pick(tag: String) {
            tap(list, tag)
            val dialogs = ShadowDialog.getShownDialogs().size
            shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            settle { ShadowDialog.getShownDialogs().size > dialogs || !tagged<TextView>(list, "study-status").text.startsWith("در حال") }
        }
        pick("study-export")
        Leitner.save(app, emptyList())
        pick("study-import")
        ok()
        assertEquals("شعر", box().name)
        assertEquals(before, cards())

        // Replaces the buffer with an exported workbook whose only card has a blank front.
        file.reset(); file.write(LeitnerExcel.export(listOf(StudyBox(name = "شعر", cards = listOf(StudyCard(front = " ", back = "b"))))))
        pick("study-import")
        assertEquals("ردیف ۲: روی کارت خالی است.", tagged<TextView>(list, "study-status").text.toString())
        assertEquals(before, cards())
    }

    /**
     * Card with front f<id> and back b<id>; seen and due default to 0, so it is due at any later
     * time.
     */
    private fun card(id: String, seen: Long = 0, due: Long = 0) = StudyCard(id, "f$id", "b$id", seen = seen, due = due)

    @Test
    fun gradingClimbsToSixteenDaysAndAgainStartsOver() {
        Leitner.save(app, listOf(StudyBox("b", "b", listOf(card("c")))))
        // Grading at time 0 makes due divided by day equal to the interval in days.
        val steps = (1..5).map { Leitner.grade(app, "b", "c", true, 0); box().cards[0].let { it.level to it.due / day } }
        // The interval doubles with each level (2, 4, 8, 16 days), and level 5 is the top: a fifth
        // correct grade keeps level 5 and 16 days.
        assertEquals(listOf(2 to 2L, 3 to 4L, 4 to 8L, 5 to 16L, 5 to 16L), steps)
        Leitner.grade(app, "b", "c", false, 0)
        assertEquals(1 to day, box().cards[0].let { it.level to it.due })
    }

    @Test
    fun aRoundShowsEachDueCardOnceLeastRecentFirst() {
        // Due a day from now, so card z is not part of the round.
        val later = System.currentTimeMillis() + day
        Leitner.save(app, listOf(StudyBox("b", "b", listOf(card("x", seen = 2), card("y", seen = 1), card("z", due = later)), random = false, last = "y")))
        // A new round would start with y, the card shown last, so it moves to the end.
        assertEquals(listOf("x", "y", "x", "y"), (1..4).map { Leitner.next(app, "b")!!.id })
        // Graded correct, both cards fall due days later, so no card is due now.
        Leitner.grade(app, "b", "x", true); Leitner.grade(app, "b", "y", true)
        assertNull(Leitner.next(app, "b"))
        // Refused because it has the same front and back as card z; the return value is the count
        // added.
        assertEquals(0, Leitner.addCards(app, "b", listOf(card("q").copy(front = "fz", back = "bz"))))
        // n is new, while m repeats n's front and back within the same batch, so only one card is
        // added.
        assertEquals(1, Leitner.addCards(app, "b", listOf(card("n"), card("m").copy(front = "fn", back = "bn"))))
    }

    @Test
    fun schedulesFitTheirWindow() {
        val b = StudyBox(name = "b", cards = listOf(card("c")), enabled = true)
        // Minutes of the day: 420 is 07:00, and steps of 240 reach 1380, which is 23:00.
        assertEquals(listOf(420, 660, 900, 1140, 1380), LeitnerPlan.minutes(b, LocalDate.of(2026, 3, 1)))
        val random = LeitnerPlan.minutes(b.copy(mode = "random", count = 3, start = 600, end = 659), LocalDate.of(2026, 3, 1))
        assertTrue(random.zipWithNext().all { (a, c) -> a < c } && random.all { it in 600..659 })
        val zone = ZoneId.of("UTC")
        val night = LocalDate.of(2026, 3, 1).atTime(23, 30).atZone(zone).toInstant().toEpochMilli()
        // At 23:30 the day's last slot has passed, so the next one is 07:00 the following day: 7.5
        // hours, or 27,000,000 ms, later.
        assertEquals(night + 7 * 3_600_000L + 30 * 60_000L, LeitnerPlan.next(b, night, zone))
        assertThrows(IllegalArgumentException::class.java) { Leitner.validate(b.copy(count = 6)) }
        assertThrows(IllegalArgumentException::class.java) { Leitner.validate(b.copy(cards = emptyList())) }
    }

    @Test
    fun staleOrLateStudyAlarmsShowNothing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Leitner.save(app, listOf(StudyBox("b", "b", listOf(card("c")), enabled = true)))
        LeitnerAlarm.reschedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val fired = shadowOf(alarm.operation).savedIntent
        LeitnerAlarm.receive(app, Intent(fired).putExtra("token", "old"), alarm.triggerAtMs)
        // The right token, but 600,001 ms late, one millisecond over ten minutes, is also expected
        // to show nothing.
        LeitnerAlarm.receive(app, fired, alarm.triggerAtMs + 600_001)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(0L, box().cards[0].seen)
    }

    @Test
    fun workbookReaderTakesSharedStringsAndSparseCellsAndRefusesOtherFiles() {
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                fun part(name: String, xml: String) { zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) }
                // Item 0 is a single text; item 1 is split into two runs that the reader must
                // join.
                part("xl/sharedStrings.xml", "<sst><si><t>جعبه</t></si><si><r><t>سل</t></r><r><t>ام</t></r></si></sst>")
                // Row 1 has one cell and row 2 is absent; row 3 mixes two shared strings with a
                // plain number.
                part("xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c></row>" +
                    "<row r=\"3\"><c r=\"A3\" t=\"s\"><v>0</v></c><c r=\"B3\" t=\"s\"><v>1</v></c><c r=\"C3\"><v>12.50</v></c></row></sheetData></worksheet>")
            }
        }.toByteArray()
        // Only row 3 comes back, with its runs joined and 12.50 written as 12.5.
        assertEquals(listOf(StudyRow("جعبه", "سلام", "12.5")), LeitnerExcel.parse(ByteArrayInputStream(bytes)))
        assertTrue(assertThrows(IllegalArgumentException::class.java) { LeitnerExcel.parse(ByteArrayInputStream("a,b".toByteArray())) }.message!!.contains("xlsx"))
    }
}
