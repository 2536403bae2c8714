/*
 * Handles a DATE_STYLE broadcast by flipping one stored per-widget, per-calendar flag, then
 * rebuilding only the date views and sending a partial widget update.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class DateStyleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "DATE_STYLE") return
        val id = intent.getIntExtra("widget", -1)
        val kind = intent.getStringExtra("kind") ?: return
        if (Widgets.type(context, id) != 5 || kind !in listOf("gregorian", "solar", "lunar")) return
        val prefs = Store(context).prefs
        val key = Presentation.dateKey(id, kind)
        // A missing key reads as true, so the first tap stores false; commit finishes the write
        // before the views are rebuilt.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, true)).commit()
        val views = RemoteViews(context.packageName, CombinedContent.layout(context, id))
        CombinedContent.bindDates(context, id, views)
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, views)
    }
}
