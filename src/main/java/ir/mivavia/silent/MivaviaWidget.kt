package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Provider of the five preset widgets and the calendar widget; Widgets draws them. */
open class MivaviaWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = ids.forEach {
        try { Widgets.update(c, it) } catch (e: Exception) { Diagnostics.record(c, "ویجت $it", e) }
    }
    // The new size changes the text fitting and the calendar pieces.
    override fun onAppWidgetOptionsChanged(c: Context, m: AppWidgetManager, id: Int, o: Bundle) = Widgets.update(c, id)
    override fun onDeleted(c: Context, ids: IntArray) {
        ids.forEach {
            // The additions are read before deleteWidget drops widget.<id>.additions.
            CalendarAdditions.delete(c, it)
            CountdownEngine(c).deleteWidget(it)
            Store(c).deleteWidget(it)
        }
        NewsTickerClock.schedule(c)
    }
}
