/*
 * Builds the upcoming-items strip in two forms: card() makes a live View inside an Activity, and
 * bind() fills a RemoteViews for an app widget. Both take today's date from CalendarData, list
 * items through Upcoming.items and show each item's text as one page of a ViewFlipper that
 * advances every 6500 ms. When there are no items, a single hint page appears instead. Taps open
 * UpcomingActivity, except card pages, which open their own item through Upcoming.open.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.ViewFlipper

object UpcomingUi {
    /**
     * One rotating row of upcoming items with a settings button.
     */
    fun card(activity: Activity): View {
        val card = Ui.card(activity, Ui.mint).apply {
            tag = "upcoming-card"
            setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6))
        }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = L.direction(activity); gravity = Gravity.CENTER_VERTICAL }
        val today = CalendarData(activity).today()
        // Passes null where bind passes the widget id.
        val items = Upcoming.items(activity, null, today)
        val rotator = ViewFlipper(activity).apply { flipInterval = 6500; tag = "upcoming-items"; setInAnimation(activity, android.R.anim.fade_in); setOutAnimation(activity, android.R.anim.fade_out) }
        // With no items, the only page is an accent-coloured hint whose tap opens
        // UpcomingActivity, just like the gear button.
        if (items.isEmpty()) rotator.addView(Ui.text(activity, "یادآور معکوس • انتخاب دسته\u200cها و روزها", 14f, Ui.accent, true).apply { gravity = Gravity.CENTER_VERTICAL; setOnClickListener { activity.startActivity(Intent(activity, UpcomingActivity::class.java)) } }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        else items.forEach { item -> rotator.addView(Ui.text(activity, "", 15f, Ui.ink, true).apply { tag = "user-content"; text = item.text(activity, today); maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL; setOnClickListener { Upcoming.open(activity, item) } }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        // Flipping starts only with two or more pages, so a single page stays still.
        if (items.size > 1) rotator.startFlipping()
        // Zero width with weight 1 gives the flipper all the width left after the 44dp button; the
        // fixed 60dp height fits the two-line pages.
        content.addView(rotator, LinearLayout.LayoutParams(0, Ui.dp(activity, 60), 1f))
        content.addView(Ui.button(activity, "⚙", Ui.sky) { activity.startActivity(Intent(activity, UpcomingActivity::class.java)) }.apply { contentDescription = L.tr(activity, "تنظیمات یادآور معکوس") }, LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)))
        Ui.add(card, content); return card
    }

    /**
     * Builds one calendar_upcoming_row and appends it as a child of view target inside parent. The
     * widget id both selects the items and makes the tap intent distinct, and ink colours every
     * page's text.
     */
    fun bind(c: Context, id: Int, parent: RemoteViews, target: Int, ink: Int) {
        val today = CalendarData(c).today(); val items = Upcoming.items(c, id, today)
        // Precompile a bounded number of pages and rotate them with the ViewFlipper.
        val rotator = RemoteViews(c.packageName, R.layout.calendar_upcoming_row).apply {
            // An empty list becomes one hint line, so there is always at least one page. Pages are
            // capped at 40, so 55 items yield 40 pages and the rest are never shown.
            val lines = items.map { it.text(c, today) }.ifEmpty { listOf(L.tr(c, "یادآور معکوس • برای تنظیم لمس کنید")) }.take(40)
            lines.forEach { line -> addView(R.id.upcoming_flipper, RemoteViews(c.packageName, R.layout.scroll_upcoming_page).apply { setTextViewText(R.id.widget_page_text, line); setTextColor(R.id.widget_page_text, ink) }) }
            // RemoteViews calls setFlipInterval by name on the real flipper.
            setInt(R.id.upcoming_flipper, "setFlipInterval", 6500)
            // The per-widget data URI makes each widget's Intent differ, so request code 0 does
            // not make widgets share one PendingIntent. FLAG_UPDATE_CURRENT refreshes the
            // widget-id extra.
            setOnClickPendingIntent(R.id.upcoming_root, PendingIntent.getActivity(c, 0, Intent(c, UpcomingActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).setData(Uri.parse("asa://upcoming/$id")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Because lines is never empty, the description always starts with the first page's
            // text.
            setContentDescription(R.id.upcoming_root, (lines.firstOrNull() ?: "") + " • " + L.tr(c, "همه\u0654 رویدادهای پیش رو"))
        }
        parent.addView(target, rotator)
    }
}
