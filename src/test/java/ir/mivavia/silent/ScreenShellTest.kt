/*
 * Opens HomeLayoutActivity and checks the bottom tabs by their labels and content descriptions. It
 * then taps one tab and reads the next started activity from the application's shadow.
 */
package ir.mivavia.silent

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShellTest {
    /** A screen built through Ui.shell carries the bottom tabs (the last views so described), marks its own, and a tab opens its target. */
    @Test
    fun screensCarryTheBottomTabs() {
        val screen = Robolectric.buildActivity(HomeLayoutActivity::class.java).setup().get()
        // One text search per default tab label; each search must find at least one view.
        val tabs = Navigation.defaults.map { screen.window.decorView.findViewsWithText(Navigation.label(it)) }
        assertTrue(tabs.all { it.isNotEmpty() })
        val settings = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "تنظیمات", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        // The settings tab is the selected one on this screen.
        assertTrue(settings.last().isSelected)
        val qibla = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "قبله", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertTrue(!qibla.last().isSelected)
        qibla.last().performClick()
        assertEquals(QiblaActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    /**
     * One-argument form of the platform search, collecting the views whose text contains the given
     * string.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
}
