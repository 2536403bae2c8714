/*
 * Tests the dhikr counter in ToolsActivity and the DhikrGoals rules behind it: the first test
 * counts by tapping, sets a goal through a dialog, and adds and later removes a custom entry,
 * reopening the activity in between; the second calls DhikrGoals and DhikrCatalog directly to
 * check when a goal signals and that counts never drop below zero.
 */
package ir.mivavia.silent

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.click
import ir.mivavia.silent.PersonalKit.dialogView
import ir.mivavia.silent.PersonalKit.ok
import ir.mivavia.silent.PersonalKit.tagged
import ir.mivavia.silent.PersonalKit.tap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DhikrTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(ToolsActivity::class.java, Intent(app, ToolsActivity::class.java).putExtra("tool", "dhikr")).setup().get()

    @Test
    fun countGoalAndCustomEntryAreKept() {
        var tools = open()
        val counter = tagged<TextView>(tools, "dhikr-count")
        counter.performClick(); counter.performClick()
        assertEquals(2L, DhikrCatalog.count(app))
        tap(tools, "dhikr-goal"); PersonalKit.idle()
        // The goal is typed as a Persian digit, and target 3 below shows it is read as a number.
        dialogView().let { PersonalKit.views(it).filterIsInstance<EditText>().single().setText("۳") }
        ok()
        assertEquals(3, DhikrGoals.target(app, "0"))
        counter.performClick()
        // Progress is 3 after one more tap, so the two taps made before the goal was set count
        // towards it.
        assertEquals(3L, DhikrGoals.progress(app, "0"))
        click(tools.window.decorView, "＋ ذکر دلخواه")
        PersonalKit.views(dialogView()).filterIsInstance<EditText>().forEach { it.setText("ذکر من") }; ok()
        tools = open()
        // A new activity instance shows the custom text, so the new entry stays selected across
        // screens.
        assertEquals("ذکر من", tagged<TextView>(tools, "scripture").text.toString())
        tap(tools, "dhikr-count")
        // The new entry starts its own count from zero.
        assertEquals(1L, DhikrCatalog.count(app))
        assertTrue(DhikrCatalog.entries(app).last().custom)
        // Selecting the first default entry again brings back its own count of 3.
        click(tools.window.decorView, DhikrCatalog.getDefaults()[0].title)
        assertEquals(3L, DhikrCatalog.count(app))
        tap(tools, "dhikr-reset"); ok()
        assertEquals(0L to 0L, DhikrCatalog.count(app) to DhikrGoals.progress(app, "0"))
        // Long-pressing the last list row and confirming removes the custom entry.
        tagged<ListView>(tools, "dhikr-list").let { it.adapter.getView(it.count - 1, null, it).performLongClick() }; ok()
        assertFalse(DhikrCatalog.entries(app).last().custom)
    }

    @Test
    fun goalSignalsOnceADayAndCountsStayInRange() {
        DhikrGoals.save(app, "0", 2)
        // With a goal of 2, only the change that reaches it signals: false, true, false.
        assertEquals(listOf(false, true, false), (1..3).map { DhikrGoals.change(app, "0", 1) })
        // A drop of 10 from 3 stops at 0.
        DhikrGoals.change(app, "0", -10)
        assertEquals(0L, DhikrGoals.progress(app, "0"))
        // Reaching the goal again after the drop does not signal a second time; only reset allows
        // that.
        assertFalse(DhikrGoals.change(app, "0", 5))
        DhikrGoals.reset(app, "0")
        assertTrue(DhikrGoals.change(app, "0", 2))
        // The count also stops at 0, and change returns the new value.
        assertEquals(0L, DhikrCatalog.change(app, -1))
    }
}
