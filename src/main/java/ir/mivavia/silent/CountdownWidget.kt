/*
 * Renders countdown timer rows for app widgets and sends widget-system callbacks to whichever
 * renderer owns a given id. update checks ownership in a fixed order: custom widgets first, then
 * calendar additions through their host, then type-5 widgets. Only when none of these match does
 * it build the standalone countdown layout itself. bindCells serves that layout and other
 * renderers through its compact, slots and clear parameters, reading per-slot config and state
 * from CountdownEngine and tap progress from Store. Each row's click target depends on permission
 * and on timer state.
 */
package ir.mivavia.silent

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import java.util.Locale

class CountdownWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = ids.forEach { update(c, it) }
    override fun onAppWidgetOptionsChanged(c: Context, m: AppWidgetManager, id: Int, o: Bundle) = update(c, id)
    /**
     * Deletion only clears the engine's data for each removed id and does not re-render anything.
     */
    override fun onDeleted(c: Context, ids: IntArray) = ids.forEach { CountdownEngine(c).deleteWidget(it) }

    companion object {
        /**
         * True only when the id is registered to this provider class; for an unknown id the info
         * is null, and null never equals the component, so the result is false.
         */
        fun standalone(c: Context, id: Int): Boolean {
            val info = AppWidgetManager.getInstance(c.applicationContext).getAppWidgetInfo(id)
            return info?.provider == ComponentName(c, CountdownWidget::class.java)
        }

        /**
         * Accepts the app's own id, custom widgets, calendar additions whose host is -1 or a
         * type-5 widget, ids of this provider, and type-5 widgets themselves; any other id makes
         * update return without drawing.
         */
        fun valid(c: Context, id: Int): Boolean {
            if (id == CountdownEngine.APP_ID) return true
            if (CustomWidgets.valid(c, id)) return true
            val host = CalendarAdditions.host(c, id)
            return (host != null && (host == -1 || Widgets.type(c, host) == 5)) ||
                standalone(c, id) || Widgets.type(c, id) == 5
        }

        /**
         * For a type-5 widget, taps start timers only when a timer is shown, either as a calendar
         * addition in timer mode or in the controls or upper area whose block count is not 2; e.g.
         * controls "timer" with blocks (1, 2) gives false unless upper is "timer" with a first
         * block other than 2.
         */
        fun tapEnabled(c: Context, id: Int) = when {
            id == CountdownEngine.APP_ID || CustomWidgets.timerVisible(c, id) ||
                CalendarAdditions.timerVisible(c, id) ||
                standalone(c, id) -> true
            Widgets.type(c, id) == 5 ->
                CalendarAdditions.read(c, id).any { it.mode == "timer" } ||
                    (CombinedContent.controls(c, id) == "timer" &&
                        CombinedContent.blocks(c, id).second != 2) ||
                    (CombinedContent.upper(c, id) == "timer" &&
                        CombinedContent.blocks(c, id).first != 2)
            else -> false
        }

        /**
         * The widget id is the request code, so each widget gets its own config PendingIntent
         * carrying that id.
         */
        fun edit(c: Context, id: Int) = PendingIntent.getActivity(
            c, id, Intent(c, CountdownConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /**
         * Refreshes only ids registered to this provider; hosted and custom countdowns are
         * refreshed by their own renderers.
         */
        fun updateAll(c: Context) = AppWidgetManager.getInstance(c.applicationContext)
            .getAppWidgetIds(ComponentName(c, CountdownWidget::class.java)).forEach { update(c, it) }

        @JvmOverloads
        fun bindCells(
            c: Context,
            id: Int,
            v: RemoteViews,
            container: Int,
            ink: Int,
            compact: Boolean = false,
            slots: List<Int>? = null,
            clear: Boolean = true,
        ) {
            // initialize runs before count, config and current so that the engine has data for
            // this id.
            val engine = CountdownEngine(c).also { it.initialize(id) }
            val count = engine.count(id)
            // In compact mode the language follows the hosting widget, or the id itself when there
            // is no host; otherwise L.code receives null.
            val presentationHost = if (compact) CalendarAdditions.host(c, id) ?: id else null
            val lang = L.code(c, presentationHost)
            // Passing clear = false lets a caller append rows to a container it has already
            // filled.
            if (clear) v.removeAllViews(container)
            // When exact is false, every row shows a permission message and opens the config
            // screen instead of accepting taps.
            val exact = CombinedContent.exact(c) && engine.allowed()
            fun tr(value: String) = L.tr(c, value, lang)
            // A caller may render a subset through slots; by default every slot from 0 to count-1
            // is drawn.
            for (slot in slots ?: (0 until count).toList()) {
                val cfg = engine.config(id, slot)
                val active = engine.current(id, slot)
                val row = RemoteViews(
                    c.packageName,
                    if (compact) R.layout.countdown_combined_cell else R.layout.countdown_cell,
                )
                // A blank custom title, or hidden text, falls back to a numbered label; slot 0
                // gets the number 1, written in the language's digits.
                val title = if (cfg.showText) {
                    cfg.title.ifBlank { "${tr("تایمر")} ${Presentation.digits(slot + 1, lang)}" }
                } else {
                    "${tr("تایمر")} ${Presentation.digits(slot + 1, lang)}"
                }
                row.setTextViewText(R.id.countdown_title, title)
                row.setTextColor(R.id.countdown_title, ink)
                // Only a scheduled timer with permission shows the live chronometer; every other
                // row shows the static value view.
                val running = active?.state == "scheduled" && exact
                row.setViewVisibility(R.id.countdown_live, if (running) View.VISIBLE else View.GONE)
                row.setViewVisibility(R.id.countdown_value, if (running) View.GONE else View.VISIBLE)
                if (running) {
                    // The base is now plus the remaining time, counting down; e.g. 90000 ms
                    // remaining puts the base 90 s ahead, so the display starts at 01:30.
                    row.setChronometer(
                        R.id.countdown_live,
                        SystemClock.elapsedRealtime() + engine.remaining(active!!),
                        null,
                        true,
                    )
                    row.setChronometerCountDown(R.id.countdown_live, true)
                    row.setTextColor(R.id.countdown_live, ink)
                } else {
                    // An idle timer shows its configured minutes as hours and minutes: 95 minutes
                    // formats as 01:35 and is then converted to the language's digits.
                    val value = when {
                        !exact -> tr("مجوز لازم است")
                        active?.state == "due" -> tr("قطع صدا")
                        else -> Presentation.digits(
                            "%02d:%02d".format(Locale.US, cfg.minutes / 60, cfg.minutes % 60),
                            lang,
                        )
                    }
                    row.setTextViewText(R.id.countdown_value, value)
                    // A due timer's value gets a fixed highlight colour in place of the ink
                    // colour.
                    row.setTextColor(R.id.countdown_value, if (active?.state == "due") 0xffedff39.toInt() else ink)
                }
                // Tap progress is kept per widget and slot; an idle row shows one or two filled
                // dots for counts 1 and 2, and empty dots for any other count.
                val tapCount = Store(c).tapCount("countdown:$id:$slot")
                row.setTextViewText(
                    R.id.countdown_stage,
                    if (active == null) when (tapCount) { 1 -> "● ○ ○"; 2 -> "● ● ○"; else -> "○ ○ ○" } else tr(if (active.state == "due") "یادآوری" else "فعال"),
                )
                row.setTextColor(R.id.countdown_stage, ink)
                // The divider is judged against the full count, so with a slots subset it is
                // hidden only on the row for slot count-1.
                row.setViewVisibility(R.id.countdown_divider, if (slot == count - 1) View.GONE else View.VISIBLE)
                // Missing permission opens the config screen, a due timer fires the engine's done
                // action, and otherwise a tap broadcast goes to CountdownReceiver; every tap
                // broadcast uses request code 0, so the data URI holding widget and slot keeps
                // each row's PendingIntent distinct.
                row.setOnClickPendingIntent(
                    R.id.countdown_cell,
                    when {
                        !exact -> edit(c, id)
                        active?.state == "due" -> engine.action(active, "COUNTDOWN_DONE")
                        else -> PendingIntent.getBroadcast(
                            c, 0,
                            Intent(c, CountdownReceiver::class.java).setAction("COUNTDOWN_TAP")
                                .setData(Uri.parse("asa://countdown/tap/$id/$slot"))
                                .putExtra("widget", id)
                                .putExtra("slot", slot),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                    },
                )
                row.setContentDescription(
                    R.id.countdown_cell,
                    "$title • ${tr(if (active == null) "سه ضربه برای شروع تایمر" else "فعال")}",
                )
                v.addView(container, row)
            }
        }

        fun update(c: Context, id: Int) {
            // The app's own id has no home-screen widget to draw.
            if (id == CountdownEngine.APP_ID) return
            if (!valid(c, id)) return
            // The first matching owner renders and returns, so no id is drawn twice.
            if (CustomWidgets.valid(c, id)) {
                CustomWidgets.update(c, id)
                return
            }
            val host = CalendarAdditions.host(c, id)
            if (host != null) {
                // A negative host has no parent widget to refresh, so nothing is drawn for it.
                if (host >= 0) Widgets.update(c, host)
                return
            }
            if (Widgets.type(c, id) == 5) {
                Widgets.update(c, id)
                return
            }
            try {
                val engine = CountdownEngine(c).also { it.initialize(id); it.count(id) }
                val p = Store(c).prefs
                val v = RemoteViews(c.packageName, R.layout.countdown_widget)
                // The widget's own theme falls back to the template theme, then to 0, and is
                // clamped to 0..3, which keeps the drawable array index below in range.
                val theme = p.getInt("countdown.$id.theme", p.getInt("countdown.template.theme", 0)).coerceIn(0, 3)
                v.setInt(
                    R.id.countdown_root,
                    "setBackgroundResource",
                    intArrayOf(
                        R.drawable.widget_glass, R.drawable.widget_green,
                        R.drawable.widget_smoke,
                        R.drawable.widget_lavender,
                    )[theme],
                )
                // Only theme 3 uses Ui.ink; every other theme draws white text.
                val ink = if (theme == 3) Ui.ink else 0xffffffff.toInt()
                v.setTextViewText(R.id.countdown_heading, L.tr(c, "تایمر معکوس"))
                v.setTextColor(R.id.countdown_heading, ink)
                v.setOnClickPendingIntent(R.id.countdown_edit, edit(c, id))
                val exact = CombinedContent.exact(c) && engine.allowed()
                bindCells(c, id, v, R.id.countdown_cells, ink)
                // The hint shows the permission prompt first, then any stored error, and otherwise
                // the three-tap instruction.
                val error = p.getString("countdown.$id.error", null)
                v.setTextViewText(
                    R.id.countdown_hint,
                    L.tr(
                    c,
                    when {
                        !exact -> "برای فعال‌کردن مجوزها لمس کنید"
                        error != null -> error
                        else -> "سه ضربه برای شروع تایمر"
                    },
                ),
                )
                v.setTextColor(R.id.countdown_hint, ink)
                v.setOnClickPendingIntent(R.id.countdown_hint, edit(c, id))
                AppWidgetManager.getInstance(c.applicationContext).updateAppWidget(id, v)
            } catch (e: Exception) {
                // A failure is recorded instead of thrown, and updateAppWidget is skipped, so the
                // widget keeps its previous content.
                Diagnostics.record(c, "ویجت تایمر معکوس", e)
            }
        }
    }
}
