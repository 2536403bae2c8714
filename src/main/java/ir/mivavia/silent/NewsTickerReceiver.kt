package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The 15 s news tick that NewsTickerClock arms; refresh redraws and arms the next one. */
class NewsTickerReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == NewsTickerClock.ACTION) NewsTickerClock.refresh(c)
    }
}
