/*
 * Robolectric tests of silent sessions. A preset started from page 0, from a widget triple tap or
 * from the engine turns Do Not Disturb on through an automatic zen rule, shows ongoing
 * notification 1, and sets EXPIRE and BACKUP alarms. assertOn and assertOff check that whole state
 * at once. The session, rule id, error and tap state live in Store prefs. Widgets are placed
 * through the AppWidgetManager shadow and drawn by calling onUpdate, and alarms are fired by
 * passing their saved intent to ActionReceiver. Other tests cover failed starts, tap counting,
 * reboot recovery, rule removal and compat mode.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.service.notification.Condition
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock
import org.json.JSONObject
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SilentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    /**
     * A getter, so each use makes a new Store over the current prefs.
     */
    private val store get() = Store(app)

    @Before
    fun grant() {
        // Every test starts with DND policy access and exact alarms granted; the failure tests
        // revoke them.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun page(n: Int) = main(Intent(app, MainActivity::class.java).putExtra("page", n))
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Only shown text views are joined, so text in hidden parts does not match.
     */
    private fun text(a: Activity) = views(a.window.decorView).filter { it.isShown }.filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * A missing tag fails with NullPointerException, since findViewWithTag returns null.
     */
    private fun click(a: Activity, tag: String) { a.window.decorView.findViewWithTag<View>(tag).performClick(); idle() }
    /** A single widget placed by the launcher, which then asks for its first update. */
    private fun widget(type: Class<out MivaviaWidget> = SingleWidget::class.java, layout: Int = R.layout.widget_single) =
        widgets.createWidget(type, layout).also {
            // Registers provider info for the new id before the first update.
            widgets.putWidgetInfo(it, AppWidgetProviderInfo().apply { provider = ComponentName(app, type) })
            // A fresh provider instance, made by reflection, draws the widget as a first update
            // would.
            type.getDeclaredConstructor().newInstance().onUpdate(app, manager, intArrayOf(it))
        }
    /**
     * Looks up slot ids at run time by names such as tap0 or dots0.
     */
    private fun slot(id: Int, name: String) = widgets.getViewFor(id).findViewById<View>(app.resources.getIdentifier(name, "id", app.packageName))
    private fun label(id: Int, name: String) = (slot(id, name) as TextView).text.toString()
    // Robolectric drops partial widget updates; the launcher's next full update shows the same state.
    private fun redrawn(id: Int, name: String) = SingleWidget().onUpdate(app, manager, intArrayOf(id)).let { label(id, name) }
    /**
     * Three clicks by default, which is a triple tap, with the looper drained after each click.
     */
    private fun tap(id: Int, times: Int = 3, slot: Int = 0) = repeat(times) { slot(id, "tap$slot").performClick(); idle() }
    // Robolectric keeps alarms per context, so the context that set them is the one asked.
    private fun alarm(action: String, c: Context = app) = shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == action }
    /**
     * Delivers the alarm's intent straight to ActionReceiver; !! fails if no alarm with that
     * action is set.
     */
    private fun fire(action: String) = ActionReceiver().onReceive(app, shadowOf(alarm(action)!!.operation).savedIntent)

    /** DND is on through our rule, with the ongoing notification and the end alarm at the session's end. */
    private fun assertOn(preset: String, c: Context = app) {
        val s = store.session()!!
        assertEquals(preset, s.presetId)
        val rule = store.prefs.getString("rule", null)!!
        assertTrue(nm.getAutomaticZenRule(rule).isEnabled)
        assertEquals(Condition.STATE_TRUE, nm.getAutomaticZenRuleState(rule))
        // Notification 1 must carry the ongoing flag.
        assertTrue(shadowOf(nm).getNotification(1).flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(s.endElapsed, alarm("EXPIRE", c)!!.triggerAtTime)
        // BACKUP is set one minute (60,000 ms) after the session's end.
        assertEquals(s.endElapsed + 60_000, alarm("BACKUP", c)!!.triggerAtTime)
    }

    private fun assertOff(c: Context = app) {
        assertNull(store.session())
        assertTrue(nm.automaticZenRules.isEmpty())
        assertNull(shadowOf(nm).getNotification(1))
        assertNull(alarm("EXPIRE", c))
        assertNull(alarm("BACKUP", c))
    }

    @Test
    fun eachPageOpensFromItsIntentAndShowsItsContent() {
        assertTrue(text(page(0)).contains(Store.defaults[0].caption))
        assertNotNull(page(1).window.decorView.findViewWithTag("preset-add"))
        val id = widget()
        // Page 2 lists the widget by its type name and by its number as L.num formats it.
        assertTrue(text(page(2)).contains("${Widgets.names[0]} • ${L.num(app, id)}"))
        assertNotNull(page(3).window.decorView.findViewWithTag("prefer-compat"))
        assertNotNull(page(4).window.decorView.findViewWithTag("access-notifications"))
        // Navigation reuses the open screen through onNewIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // Pausing, delivering a new intent and resuming keep the same activity, which must then
        // show page 3.
        controller.pause().newIntent(Intent(app, MainActivity::class.java).putExtra("page", 3)).resume()
        assertNotNull(controller.get().window.decorView.findViewWithTag("prefer-compat"))
    }

    @Test
    fun presetFromPage0TurnsDndOnAndItsStopTurnsItOff() {
        val a = page(0)
        click(a, "silent-start-p15")
        assertOn("p15", a)
        // The remaining-time text equals Core.clock of the stored remaining time.
        assertEquals(Core.clock(store.remaining(store.session()!!)), (a.window.decorView.findViewWithTag<TextView>("silent-remaining")).text)
        click(a, "silent-stop")
        assertOff(a)
    }

    @Test
    fun tripleTapOnAWidgetStartsAPresetAndTheNotificationActionStopsIt() {
        val id = widget()
        // Two taps start nothing, and two of the three dots fill.
        tap(id, 2)
        assertNull(store.session())
        assertEquals("● ● ○", redrawn(id, "dots0"))
        // The third tap starts p15 and shows the slot's clock.
        tap(id, 1)
        assertOn("p15")
        assertEquals(View.VISIBLE, slot(id, "clock0").visibility)
        val action = shadowOf(nm).getNotification(1).actions[0].actionIntent
        // Action 0 of notification 1 is expected to stop the session.
        ActionReceiver().onReceive(app, shadowOf(action).savedIntent)
        assertOff()
        assertEquals(View.GONE, slot(id, "clock0").visibility)
    }

    @Test
    fun expiryAlarmEndsTheSessionOnlyOnceNoTimeRemains() {
        tap(widget())
        val token = store.session()!!.token
        // Ten minutes into p15 the EXPIRE alarm fires early: 15 - 10 leaves 5 minutes (300,000
        // ms), so the session stays on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        fire("EXPIRE")
        assertOn("p15")
        assertEquals(5 * 60_000L, store.remaining(store.session()!!))
        // A late alarm of an earlier session, and an invalid preset, leave the running one alone.
        ActionReceiver().onReceive(app, Intent("STOP").putExtra("token", "earlier"))
        // A zero-minute preset is refused with an error containing T00, and the running session's
        // token is unchanged.
        assertTrue(SilentEngine(app).start(Preset("x", "x", 0))!!.contains("T00"))
        assertEquals(token, store.session()!!.token)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // After five more minutes the BACKUP alarm ends the session.
        fire("BACKUP")
        assertOff()
        // After a reboot the wall clock decides: 1000 ms of the wall end remain, whatever elapsed says.
        assertEquals(1000L, Core.remaining(9_000, 5_000, 1, 2, 0, 4_000))
    }

    @Test
    fun theRunningSlotAndTheStopSlotEndTheSession() {
        val id = widget(DoubleWidget::class.java, R.layout.widget_double)
        // Slot 0 runs p30 for 30 minutes, and slot 1 is the stop slot.
        store.saveWidget(id, listOf(WidgetSlotConfig("p30", 30, false), WidgetSlotConfig(WidgetDuration.STOP_ID, 1, false)), 3, 80)
        tap(id)
        assertOn("p30")
        // A triple tap on the running slot stops it.
        tap(id)
        assertOff()
        tap(id)
        // The session is restarted, then stopped from the stop slot.
        tap(id, slot = 1)
        assertOff()
    }

    @Test
    fun failedStartShowsItsErrorOnTheWidgetAndOnPage0() {
        // Revoking policy access makes the start fail.
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        val id = widget()
        tap(id)
        assertNull(store.session())
        assertTrue(redrawn(id, "label0").contains("مزاحم نشوید"))
        // One click on the failed slot is expected to open MainActivity.
        slot(id, "tap0").performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val a = main(open)
        // The stored error carries code P01, and page 0 shows the DND access button.
        assertTrue(store.prefs.getString("error", null)!!.contains("P01"))
        assertTrue(a.window.decorView.findViewWithTag<TextView>("silent-error").text.contains("«مزاحم نشویم» خاموش است"))
        assertNotNull(a.window.decorView.findViewWithTag("access-dnd"))
        // Opening the page frees the slot; a start that then succeeds clears the error.
        assertEquals("دقیقه", label(id, "label0"))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        tap(id)
        assertOn("p15")
        assertFalse(store.prefs.contains("error"))
        // Without exact alarms the start is refused with its own fix.
        SilentEngine(app).stop()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // With exact alarms denied, the start returns an error containing P02, and page 0 offers
        // access-exact.
        assertTrue(SilentEngine(app).start(Store.defaults[0])!!.contains("P02"))
        assertNotNull(page(0).window.decorView.findViewWithTag("access-exact"))
    }

    @Test
    fun editedPresetListIsSavedAndShownOnTheWidgets() {
        val id = widget()
        assertEquals(Core.fa(15), label(id, "number0"))
        val a = page(1)
        // Clicking the first view with this label removes p15, the first preset, and the widget's
        // number moves to 30.
        views(a.window.decorView).first { it is TextView && it.text == "حذف" }.performClick()
        idle()
        assertEquals(listOf("p30", "p100", "sleep"), store.presets().map { it.id })
        assertEquals(Core.fa(30), label(id, "number0"))
    }

    @Test
    fun tapsCountThreeInARowOnOneSlotAndResetAfterTheWindow() {
        val first = Core.tap(TapState(), "a", 1_000).state
        // The second tap comes 3,000 ms after the first: count becomes 2, and started stays at the
        // first tap's 1,000.
        val second = Core.tap(first, "a", 4_000).state
        assertEquals(2, second.count)
        assertEquals(1_000, second.started)
        // The third tap at 7,000 fires; of the retries below, 3,999 falls before the second tap at
        // 4,000.
        assertTrue(Core.tap(second, "a", 7_000).fire)
        // A gap over the window, another slot or a clock that went back starts again at one.
        listOf(Core.tap(second, "a", 7_001), Core.tap(second, "b", 5_000), Core.tap(second, "a", 3_999)).forEach { assertEquals(1, it.state.count) }
        // Only the sequence that scheduled a reset is reset by it.
        assertFalse(Core.shouldResetTap(second, second.copy(started = 0), 8_000))
        val id = widget()
        tap(id, 2)
        // 3,001 ms of looper time runs the posted reset: the count returns to 0 and no dot is
        // filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_001))
        assertEquals(0, store.tapState().count)
        assertEquals("○ ○ ○", redrawn(id, "dots0"))
        // The alarm route does the same once the window has passed, and nothing before.
        tap(id, 1)
        // Fired at once, the TAP_RESET alarm leaves the count at 1; after 3,001 ms it clears it.
        fire("TAP_RESET")
        assertEquals(1, store.tapState().count)
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_001))
        fire("TAP_RESET")
        assertEquals(0, store.tapState().count)
    }

    @Test
    fun recoveryRearmsARunningSessionAndEndsOneWhoseRuleIsGone() {
        tap(widget())
        // A reboot: a new boot count; the alarms and the notification are gone.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        nm.cancelAll()
        listOf("EXPIRE", "BACKUP").forEach { app.getSystemService(AlarmManager::class.java).cancel(alarm(it)!!.operation) }
        RecoveryReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(7, store.session()!!.boot)
        assertOn("p15")
        // The rule removed in the system settings ends the session; another rule's change does not.
        val rule = store.prefs.getString("rule", null)!!
        // One status-changed intent is sent twice: first for another rule id, then for this rule
        // after it is removed.
        val changed = Intent("android.app.action.AUTOMATIC_ZEN_RULE_STATUS_CHANGED").putExtra("android.app.extra.AUTOMATIC_ZEN_RULE_STATUS", 3)
        ModeReceiver().onReceive(app, Intent(changed).putExtra("android.app.extra.AUTOMATIC_ZEN_RULE_ID", "other"))
        assertOn("p15")
        nm.removeAutomaticZenRule(rule)
        ModeReceiver().onReceive(app, Intent(changed).putExtra("android.app.extra.AUTOMATIC_ZEN_RULE_ID", rule))
        assertOff()
    }

    @Test
    fun compatModeGivesWayToTheZenRuleOnSdk35AndItsLeftoverStateIsRestored() {
        // A policy with no priority categories or senders.
        nm.notificationPolicy = NotificationManager.Policy(0, 0, 0)
        click(page(3), "prefer-compat")
        assertTrue(store.prefs.getBoolean("preferCompat", false))
        // Even with compat preferred, CompatMode refuses to start here.
        assertFalse(CompatMode(app).canStart())
        // State a compat start left behind (as on an older Android) is undone before the rule starts.
        val policy = nm.notificationPolicy.let { JSONObject().put("categories", it.priorityCategories).put("calls", it.priorityCallSenders)
            .put("messages", it.priorityMessageSenders).put("visual", it.suppressedVisualEffects).put("conversations", it.priorityConversationSenders).toString() }
        // Stores the current policy JSON as both the original and the applied policy, records the
        // filter as set to ALARMS by compat, then sets the current filter.
        fun leftover(filter: Int) {
            store.prefs.edit().putString("compat.original", policy).putString("compat.applied", policy)
                .putInt("compat.filter", NotificationManager.INTERRUPTION_FILTER_ALARMS).putBoolean("compat.policyTouched", false)
                .putBoolean("compat.filterTouched", true).commit()
            nm.setInterruptionFilter(filter)
        }
        leftover(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        tap(widget())
        assertOn("p15")
        assertEquals("rule", store.prefs.getString("backend", null))
        // The start undid the leftover: the filter is back to ALL, compat.original is gone, and
        // the backend is rule.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertFalse(store.prefs.contains("compat.original"))
        // A filter the user has changed since is left as it is.
        leftover(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // The recorded filter is ALARMS and the current one is PRIORITY, so stop returns true and
        // the filter stays PRIORITY.
        assertTrue(SilentEngine(app).stop())
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }
}
