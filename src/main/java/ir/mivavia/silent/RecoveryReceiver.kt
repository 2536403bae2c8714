/*
 * Rebuilds the app's scheduled work after a boot, a package update, a clock, timezone or date
 * change, or an exact-alarm permission change. onReceive ignores any other action, then runs each
 * subsystem's recovery in a fixed sequence. Each step goes through recover, so a failure is logged
 * to Diagnostics and the later steps still run.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val actions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
        // A null action is not in the set either, so such intents also return here.
        if (action !in actions) return
        recover(context, "adhan") {
            val azan = AzanEngine(context)
            // Only a clock or timezone change calls clockChanged; the boot, update, date and
            // permission actions do a plain reschedule.
            if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                azan.clockChanged()
            } else {
                azan.reschedule()
            }
        }
        recover(context, "silence") { SilentEngine(context).recover() }
        recover(context, "reminders") { Reminders(context).recover() }
        recover(context, "leitner") {
            // force is true for the same two actions as the adhan step's clockChanged.
            LeitnerAlarm.reschedule(
                context,
                force = action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED,
            )
        }
        recover(context, "countdowns") { CountdownEngine(context).recover() }
        recover(context, "status date") { StatusDate.refresh(context) }
        recover(context, "widgets") { Widgets.updateAll(context) }
        recover(context, "calendar refresh") { CalendarRefresh.schedule(context) }
        recover(context, "news") { NewsRefresh.schedule(context) }
    }

    /**
     * runCatching catches any Throwable from work and records only the label and the exception's
     * class name.
     */
    private fun recover(context: Context, label: String, work: () -> Unit) {
        runCatching(work).onFailure {
            Diagnostics.record(context, "Recovery $label: ${it.javaClass.simpleName}")
        }
    }
}
