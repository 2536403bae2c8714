/*
 * Hands the sunrise broadcast's token and time to SunriseAlarm.fire and records any failure in
 * Diagnostics instead of letting it escape.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SunriseReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        runCatching { SunriseAlarm.fire(c, i.getStringExtra("token"), i.getLongExtra("at", 0)) }
            .onFailure { Diagnostics.record(c, "هشدار طلوع", it as? Exception) }
    }
}
