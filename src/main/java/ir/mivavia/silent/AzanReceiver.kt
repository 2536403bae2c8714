package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Broadcast entry point for the azan subsystem; any failure is recorded in Diagnostics.
class AzanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Unknown actions are ignored.
            when (intent.action) {
                "AZAN_REMINDER" -> PreAdhanReminders(context).receive(intent)
                "AZAN_PRELUDE" -> PreludeEngine(context).receive(intent)
                "AZAN_DUE", "AZAN_TEST" -> AzanEngine(context).receive(intent)
                // Sent by the stop action of the adhan notification.
                "AZAN_STOP" -> intent.getStringExtra("token")
                    ?.let { AzanEngine(context).dismiss(it) }
                "PRE_ADHAN_TEST" -> PreAdhanTest.receive(context, intent)
                "AZAN_FLASH_END" -> AzanFlash.finish(context, intent)
            }
        } catch (error: Exception) {
            Diagnostics.record(context, "رویداد اذان", error)
        }
    }
}
