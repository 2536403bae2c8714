package ir.mivavia.silent

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.dialog
import ir.mivavia.silent.PersonalKit.settle
import ir.mivavia.silent.PersonalKit.tagged
import ir.mivavia.silent.PersonalKit.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class LeitnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L
    private fun box() = Leitner.read(app).single()
    private fun open(type: Class<out Activity>, box: String) = Robolectric.buildActivity(type, Intent(app, type).putExtra("box", box)).setup().get()

    @Test
    fun boxIsMadeFilledReviewedAndReminds() {
        val list = Robolectric.buildActivity(LeitnerActivity::class.java).setup().get()
        tagged<TextView>(list, "study-box-add").performClick()
        tagged<EditText>(dialog().window!!.decorView, "study-name").setText("آلمانی")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val id = box().id
        for ((front, back) in listOf("Hund" to "سگ", "Katze" to "گربه")) {
            val editor = open(StudyCardEditorActivity::class.java, id)
            tagged<EditText>(editor, "study-front").setText(front)
            tagged<EditText>(editor, "study-back").setText(back)
            tagged<TextView>(editor, "study-card-save").performClick()
            assertTrue(editor.isFinishing)
        }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val settings = open(LeitnerSettingsActivity::class.java, id)
        views(settings.window.decorView).filterIsInstance<Switch>().first().isChecked = true
        tagged<TextView>(settings, "study-schedule-save").performClick()
        val alarm = shadowOf(settings.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val fired = shadowOf(alarm.operation).savedIntent
        LeitnerAlarm.receive(app, fired, alarm.triggerAtMs)
        val nm = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm).getNotification("study:$id", 850)
        assertTrue(shown.extras.getString("android.text") in listOf("Hund", "Katze"))
        assertEquals(ReminderAudioService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val tapped = Robolectric.buildActivity(LeitnerReviewActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        tagged<TextView>(tapped, "study-flip").performClick()
        tagged<TextView>(tapped, "study-known").performClick()
        assertTrue(tapped.isFinishing)
        assertNull(shadowOf(nm).getNotification("study:$id", 850))
        val review = open(LeitnerReviewActivity::class.java, id)
        tagged<TextView>(review, "study-flip").performClick()
        tagged<TextView>(review, "study-again").performClick()
        val (known, again) = box().cards.sortedByDescending { it.level }
        assertEquals(listOf(2, 1), listOf(known.level, again.level))
        assertEquals(2 * day, known.due - known.seen)
        assertEquals(day, again.due - again.seen)
    }

    @Test
    fun exportedWorkbookImportsBackAndBlankFrontIsRefused() {
        Leitner.save(app, listOf(StudyBox(name = "شعر", cards = listOf(StudyCard(front = "رو\nدو خط", back = "پشت & <b>", source = "حافظ"), StudyCard(front = "42", back = "x")))))
        val before = box().cards.map { Triple(it.front, it.back, it.source) }
        val uri = Uri.parse("content://docs/cards.xlsx")
        val file = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(file.toByteArray()) }
        val list = Robolectric.buildActivity(LeitnerActivity::class.java).setup().get()
        fun pick(tag: String, uri: Uri) {
            tagged<TextView>(list, tag).performClick()
            val dialogs = ShadowDialog.getShownDialogs().size
            shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            settle { ShadowDialog.getShownDialogs().size > dialogs || !tagged<TextView>(list, "study-status").text.startsWith("در حال") }
        }
        pick("study-export", uri)
        Leitner.save(app, emptyList())
        pick("study-import", uri)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); PersonalKit.idle()
        assertEquals("شعر", box().name)
        assertEquals(before, box().cards.map { Triple(it.front, it.back, it.source) })

        file.reset(); file.write(LeitnerExcel.export(listOf(StudyBox(name = "شعر", cards = listOf(StudyCard(front = " ", back = "b"))))))
        pick("study-import", uri)
        assertEquals("ردیف ۲: روی کارت خالی یا بیش از ۶۰۰۰ نویسه است.", tagged<TextView>(list, "study-status").text.toString())
        assertEquals(before.size, box().cards.size)
    }
}
