/*
 * Passes a Leitner alarm broadcast to LeitnerAlarm.receive and records any failure with
 * Diagnostics, so the failure does not escape onReceive.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LeitnerReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        runCatching { LeitnerAlarm.receive(c, i) }.onFailure {
            Diagnostics.record(c, "یادآوری لایتنر", it as? Exception)
        }
    }
}
