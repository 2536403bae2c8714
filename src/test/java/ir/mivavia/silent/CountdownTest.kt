/*
 * Checks countdown timers end to end under Robolectric: one test taps a placed CountdownWidget's
 * first cell and follows the run through its single exact alarm to the due state, a notification
 * and a started ReminderAudioService; the other drives CountdownEngine directly on a repeating
 * slot with start, fire, snooze and done. Each check reads a new CountdownEngine, so a run started
 * by the widget or by an earlier engine is found again through the app's stored state. Time moves
 * only through ShadowSystemClock, and alarms fire only when their PendingIntent is sent by hand.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.SystemClock
import android.view.ViewGroup
import ir.mivavia.silent.PersonalKit.idle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountdownTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun timerStartsFromItsWidgetAndRingsWhenDue() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val id = widgets.createWidget(CountdownWidget::class.java, R.layout.countdown_widget)
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, CountdownWidget::class.java) })
        CountdownWidget().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        // Looked up again on each call so that every tap reaches the cell currently drawn: the
        // first slot's cell inside the countdown_cells row.
        fun cell() = (widgets.getViewFor(id).findViewById<ViewGroup>(R.id.countdown_cells)).getChildAt(0).findViewById<android.view.View>(R.id.countdown_cell)
        repeat(3) { cell().performClick(); idle() }
        val run = CountdownEngine(app).current(id, 0)!!
        // Three taps leave a run whose elapsed field lies five minutes, 300000 ms, after the
        // current elapsed-realtime clock.
        assertEquals(5 * 60_000L, run.elapsed - SystemClock.elapsedRealtime())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // single() also asserts that exactly one alarm is pending; sending its operation stands in
        // for the alarm manager at the due time.
        alarms.scheduledAlarms.single().operation!!.send(); idle()
        assertEquals("due", CountdownEngine(app).current(id, 0)!!.state)
        // The due notification is posted under the tag timer:<id>:0.
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("timer:$id:0", 860)!!
        assertEquals(ReminderAudioService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun repeatingTimerKeepsItsBoundariesAndEarlyOrStaleAlarmsWait() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val engine = CountdownEngine(app)
        val w = CountdownEngine.APP_ID
        engine.saveConfig(w, 0, CountdownSlot(minutes = 1, repeat = true))
        val run = engine.start(w, 0)
        // Neither a wrong token nor the right one sent before the due time changes the run.
        engine.fire(w, 0, "stale"); engine.fire(w, 0, run.token)
        assertEquals("scheduled", engine.current(w, 0)!!.state)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        engine.fire(w, 0, run.token)
        assertEquals("due", engine.current(w, 0)!!.state)
        // The repeat alarm is set for the anchor plus the one-minute interval, 60000 ms.
        assertEquals(run.anchor + 60_000, alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "COUNTDOWN_REPEAT" }.triggerAtMs)
        assertThrows(IllegalArgumentException::class.java) { engine.snooze(w, 0, run.token, 0) }
        engine.done(w, 0, run.token)
        val next = engine.current(w, 0)!!
        assertEquals("scheduled" to run.anchor + 60_000, next.state to next.due)
        // done replaces the token, so alarms still carrying the old one are treated like the stale
        // one above.
        assertNotEquals(run.token, next.token)
    }
}
