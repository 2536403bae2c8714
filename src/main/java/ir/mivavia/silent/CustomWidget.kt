/*
 * Widget provider that hands rendering to CustomWidgets; on deletion it clears each id's countdown
 * data and its stored "custom.<id>" layout, then reschedules NewsTickerClock.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

open class CustomWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = ids.forEach { CustomWidgets.update(c, it) }
    override fun onAppWidgetOptionsChanged(c: Context, m: AppWidgetManager, id: Int, o: Bundle) = CustomWidgets.update(c, id)
    override fun onDeleted(c: Context, ids: IntArray) {
        ids.forEach {
            CountdownEngine(c).deleteWidget(it)
            Store(c).prefs.edit().remove("custom.$it").commit()
        }
        NewsTickerClock.schedule(c)
    }
}
