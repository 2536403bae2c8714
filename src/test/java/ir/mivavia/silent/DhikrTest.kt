package ir.mivavia.silent

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.click
import ir.mivavia.silent.PersonalKit.dialog
import ir.mivavia.silent.PersonalKit.tagged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        tagged<TextView>(tools, "dhikr-goal").performClick(); PersonalKit.idle()
        dialog().window!!.decorView.let { PersonalKit.views(it).filterIsInstance<EditText>().single().setText("۳") }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(3, DhikrGoals.target(app, "0"))
        counter.performClick()
        assertEquals(3L, DhikrGoals.progress(app, "0"))
        tagged<EditText>(tools, "dhikr-search").setText("ذکر من")
        click(tools.window.decorView, "＋ ذکر دلخواه")
        tools.recreate()
        tools = open()
        println(PersonalKit.texts(tools.window.decorView))
        assertEquals("ذکر من", tagged<TextView>(tools, "scripture").text.toString())
        tagged<TextView>(tools, "dhikr-count").performClick()
        assertEquals(1L, DhikrCatalog.count(app))
        assertTrue(DhikrCatalog.entries(app).last().custom)
    }
}
