/*
 * Receives reminder alarm and action broadcasts and routes each one, by its action, to the
 * matching Reminders operation using its id and token extras.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminders = Reminders(context)
        // A broadcast missing either extra is dropped without any action.
        val id = intent.getStringExtra("id") ?: return
        val token = intent.getStringExtra("token") ?: return
        try {
            // Unknown actions do nothing. SNOOZE5 passes 5 to snooze, and REPEAT passes the due
            // extra, which defaults to 0.
            when (intent.action) {
                "REMIND" -> reminders.fire(id, token)
                "REPEAT" -> reminders.repeat(
                    id,
                    token,
                    intent.getLongExtra("due", 0)
                )
                "SNOOZE" -> reminders.snooze(id, token)
                "SNOOZE5" -> reminders.snooze(id, token, 5)
                "DONE" -> reminders.done(id, token)
            }
            // Runs after every action, unknown ones included, but is skipped if the action throws;
            // any exception is recorded rather than escaping the receiver.
            reminders.recover()
        } catch (e: Exception) {
            Diagnostics.record(context, "رویداد یادآور", e)
        }
    }
}
