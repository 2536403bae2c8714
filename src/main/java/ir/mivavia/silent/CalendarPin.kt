package ir.mivavia.silent

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Requests pinning a calendar card, saving a snapshot of its settings under a one-time token. */
object CalendarPin {
  fun request(c: Context): Boolean {
    val manager = AppWidgetManager.getInstance(c)
    // Returns false when the launcher can't pin widgets, and nothing is saved in that case.
    if (!manager.isRequestPinAppWidgetSupported) return false
    val prefs = Store(c).prefs
    val token = UUID.randomUUID().toString()
    val ids = CalendarAdditions.read(c, -1).map { it.key }.toSet()
    val backup = JSONObject()
    // Snapshot this card's own keys and the countdown keys of each added piece. Set values become
    // JSONArrays so they serialize as arrays; longs and floats are wrapped as {"long": …} and
    // {"float": …}, since JSON alone reads them back as ints or doubles.
    prefs.all.filterKeys { it.startsWith("widget.-1.") || it.startsWith("countdown.-1.") || ids.any { id -> it.startsWith("countdown.$id.") } }.forEach { (key, value) ->
      backup.put(key, when (value) { is Set<*> -> JSONArray(value.toList()); is Long -> JSONObject().put("long", value); is Float -> JSONObject().put("float", value); else -> value })
    }
    // Keep four older snapshots, so at most five exist after this one is saved.
    prefs.all.keys.filter { it.startsWith("calendar.pin.") }.dropLast(4).forEach { prefs.edit().remove(it).commit() }
    val saved = prefs.edit().putString("calendar.pin.$token", backup.toString()).commit()
    // Fail before requesting a pin if the snapshot wasn't stored.
    check(saved)
    val callback = Intent(c, CalendarPinnedReceiver::class.java).apply {
      action = "ir.mivavia.silent.CALENDAR_PINNED"
      // The token in the data URI and request code keeps each request's PendingIntent separate.
      data = Uri.parse("asa://calendar-pin/$token")
      putExtra("token", token)
    }
    // Mutable on API 31+ so the launcher can add the new widget id to the callback.
    val flags = PendingIntent.FLAG_ONE_SHOT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
    val pending = PendingIntent.getBroadcast(c, token.hashCode(), callback, flags)
    return try {
      manager.requestPinAppWidget(ComponentName(c, CombinedWidget::class.java), null, pending)
    } catch (e: Exception) {
      // Drop the unused snapshot, then rethrow.
      prefs.edit().remove("calendar.pin.$token").commit()
      throw e
    }
  }
}
