/*
 * Receives the broadcast that follows a calendar widget pin and finds the stored JSON snapshot by
 * the token extra. The snapshot's added rows get new keys from a shared counter that counts
 * downward, and "a:" entries in the module order are rewritten to match. Every entry is then
 * written to one preferences editor under the new widget id, and that editor also removes the
 * snapshot. Defaults and the redraw run only after the commit succeeds, and any exception goes to
 * Diagnostics.record.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a pinned calendar widget's saved settings snapshot from `Store.prefs` to the new
 * widget: its `widget.-1.*` and `countdown.-1.*` settings move to the new id, and added
 * rows get fresh keys.
 */
class CalendarPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra("token") ?: return
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // A missing id extra gives -1, so this stops both when there is no id and when the widget
        // is not of type 5.
        if (id < 0 || Widgets.type(context, id) != 5) return

        val prefs = Store(context).prefs
        val raw = prefs.getString("calendar.pin.$token", null) ?: return
        runCatching {
            val root = JSONObject(raw)
            // Runs for the new id before any snapshot value is written.
            CalendarAdditions.delete(context, id)
            val edit = prefs.edit().remove("calendar.pin.$token")
            // The counter starts at -100 when unset, and each row takes the decremented value.
            // With the counter at -105, three rows get -106, -107 and -108, and -108 is saved.
            var nextKey = prefs.getInt("calendar.row.next", -100)
            val remapped = mutableMapOf<Int, Int>()
            val additions = JSONArray(root.optString("widget.-1.additions", "[]"))
            for (i in 0 until additions.length()) {
                val item = additions.getJSONObject(i)
                val oldKey = item.getInt("key")
                // Maps each snapshot row key to its new key. The module order and per-row
                // countdown keys are translated through this map.
                remapped[oldKey] = --nextKey
                item.put("key", nextKey)
            }
            // The rows are stored back as a JSON string, which the copy loop writes with
            // putString.
            root.put("widget.-1.additions", additions.toString())
            // Each "a:<key>" entry must have a remapped key. If -3 became -106, "a:-3" becomes
            // "a:-106", and an unmapped or non-numeric key throws and aborts the pin.
            root.optString("widget.-1.moduleOrder").takeIf { it.isNotBlank() }?.let { order ->
                root.put("widget.-1.moduleOrder", order.split(',').joinToString(",") { key ->
                    if (key.startsWith("a:")) {
                        "a:${remapped[key.removePrefix("a:").toInt()] ?: error("row")}"
                    } else key
                })
            }
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val target = when {
                    key.startsWith("widget.-1.") -> key.replaceFirst("widget.-1.", "widget.$id.")
                    key.startsWith("countdown.-1.") -> key.replaceFirst("countdown.-1.", "countdown.$id.")
                    else -> {
                        // Any other key must start with "countdown.<old row key>.", and the
                        // trailing dot keeps -1 from matching -10.
                        val old = remapped.keys.firstOrNull { key.startsWith("countdown.$it.") }
                            ?: error("Unexpected pin setting")
                        key.replaceFirst("countdown.$old.", "countdown.${remapped.getValue(old)}.")
                    }
                }
                // Whole numbers stay ints, wrapped longs and floats keep their type, other numbers
                // become floats, and arrays become string sets (duplicates collapse). Other value
                // types are skipped.
                when (val value = root.get(key)) {
                    is String -> edit.putString(target, value)
                    is Boolean -> edit.putBoolean(target, value)
                    is Int -> edit.putInt(target, value)
                    is JSONObject -> if (value.has("long")) edit.putLong(target, value.getLong("long")) else edit.putFloat(target, value.getDouble("float").toFloat())
                    is Number -> edit.putFloat(target, value.toFloat())
                    is JSONArray -> edit.putStringSet(target, (0 until value.length()).map { i -> value.getString(i) }.toSet())
                }
            }
            // check throws if the commit returns false, which sends the failure to onFailure.
            check(edit.putInt("calendar.row.next", nextKey).commit())
            // Runs after the commit, so it sees the copied settings.
            CombinedContent.defaults(context, id)
            Widgets.update(context, id)
        }.onFailure { Diagnostics.record(context, "افزودن ویجت تقویم", it as? Exception) }
    }
}
