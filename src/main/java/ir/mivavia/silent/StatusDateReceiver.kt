/*
 * Handles "STATUS_DATE" by refreshing the notification, and "STATUS_DATE_DISMISSED" by saving the
 * intent's "key" extra as statusDate.dismissed. If that extra is missing, nothing is saved.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StatusDateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            "STATUS_DATE" -> StatusDate.refresh(c)
            "STATUS_DATE_DISMISSED" -> i.getStringExtra("key")?.let { Store(c).prefs.edit().putString("statusDate.dismissed", it).commit() }
        }
    }
}
