/*
 * Robolectric tests of reminders kept in Store prefs. A saved reminder schedules an alarm; firing
 * it shows a notification and starts ReminderAudioService, and the notification's actions stop the
 * sound or open ReminderAlertActivity. Other tests cover recovery of overdue reminders and saving
 * next to a stored entry that cannot be read.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import ir.mivavia.silent.PersonalKit.click
import ir.mivavia.silent.PersonalKit.idle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = "Asia/Tehran"

    @Test
    fun reminderRingsSnoozesAndStops() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the shadow of each MediaPlayer created, so the test can read the single
        // player's state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Gives the chosen sound's uri a 3000 ms duration so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ReminderSounds.uri(app, "ding_glass")), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The pref key reminder.<id>.sound selects the sound for reminder r.
        Store(app).prefs.edit().putString("reminder.r.sound", "ding_glass").commit()
        Reminders(app).save(Reminder("r", "قرار", System.currentTimeMillis(), "daily", zone))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        alarm.operation!!.send(); idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("r", 300)
        val sound = shadowOf(app).nextStartedService
        // Robolectric records the service start without running it, so the service is built from
        // the captured intent and started by hand.
        val service = Robolectric.buildService(ReminderAudioService::class.java, sound).create().startCommand(0, 1).get(); idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The notification's "stop sound" action.
        shown.actions.last().actionIntent.send(); idle()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The second action opens the alert screen; its snooze is expected to reschedule with 5
        // minutes and finish the screen.
        val alert = Robolectric.buildActivity(ReminderAlertActivity::class.java, shadowOf(shown.actions[1].actionIntent).savedIntent).setup().get()
        click(alert.window.decorView, "تعویق یادآوری")
        val snoozed = Reminders(app).items().single()
        assertEquals("scheduled" to 5, snoozed.status to snoozed.snoozedMinutes)
        assertTrue(alert.isFinishing)
    }

    @Test
    fun aDueRepeatMovesOnByItselfAndAOnceEndsWhenDone() {
        val now = System.currentTimeMillis()
        val reminders = Reminders(app)
        reminders.save(Reminder("d", "x", now - 1000, "daily", zone))
        reminders.save(Reminder("o", "y", now - 1000, "none", zone))
        // Both are overdue by a second; recovery marks both due, and only the daily one gets a
        // REPEAT alarm, one day (86,400,000 ms) after its old due time.
        reminders.recover()
        assertEquals(listOf("due", "due"), reminders.items().map { it.status })
        val repeat = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "REPEAT" }
        assertEquals(now - 1000 + 86_400_000L, repeat.triggerAtMs)
        repeat.operation!!.send(); idle()
        val (daily, once) = reminders.items().sortedBy { it.id }
        assertEquals("scheduled" to now - 1000 + 86_400_000L, daily.status to daily.due)
        // Firing with the current token leaves the moved daily reminder scheduled.
        reminders.fire("d", daily.token)
        assertEquals("scheduled", reminders.items().single { it.id == "d" }.status)
        // 1441 minutes, one more than a day's 1440, is refused.
        assertThrows(IllegalArgumentException::class.java) { reminders.snooze("o", once.token, 1441) }
        reminders.done("o", once.token)
        assertEquals("done", reminders.items().single { it.id == "o" }.status)
    }

    @Test
    fun aBrokenStoredReminderDoesNotEraseTheOthersOnSave() {
        val now = System.currentTimeMillis()
        Reminders(app).save(Reminder("a", "x", now + 3_600_000, "none", zone))
        // Appends an entry that has only an id to the stored array.
        val stored = JSONArray(Store(app).prefs.getString("reminders", "[]")).put(JSONObject().put("id", "broken"))
        Store(app).prefs.edit().putString("reminders", stored.toString()).commit()
        Reminders(app).save(Reminder("b", "y", now + 7_200_000, "none", zone))
        // Saving b keeps a, and the broken entry is not listed.
        assertEquals(listOf("a", "b"), Reminders(app).items().map { it.id }.sorted())
    }
}
