package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The "stop sound" action of reminder, study and countdown notifications. */
class ReminderAudioReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == "STOP") ReminderAlarm.stop(c, i.getStringExtra("key") ?: return)
    }
}
