/*
 * Shows and edits the upcoming-events list settings for the home card or for one widget, then
 * lists the events they select. Every resume rebuilds the screen from stored values. Saving writes
 * the day window and the checked categories through Upcoming.configure, then calls render again,
 * so the list below is rebuilt with the new values.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.widget.ScrollView

/**
 * The upcoming list's day window and categories, for the home card or, when the intent carries a
 * widget id, for that widget (-1 being the calendar widget template), then the list itself.
 */
class UpcomingActivity : LocalActivity() {
    /**
     * Null means the home card. Any present extra, including -1, is passed as the widget to every
     * Upcoming call below.
     */
    private val widget: Int?
        get() = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) else null

    /**
     * The whole screen is rebuilt each time the activity returns to the foreground.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val w = widget
        val root = Ui.column(this); val box = Ui.column(this, 20)
        root.addView(ScrollView(this).apply { addView(box) }); Ui.shell(this, root)
        Ui.add(box, DesignV5.header(this, "یادآور معکوس"), top = 0)
        Ui.add(box, Ui.text(this, if (w == null) "تنظیمات کارت یادآور معکوس" else "تنظیمات فقط برای همین ویجت ذخیره می‌شوند", 13f, Ui.muted))
        val row = WheelUi.row(this)
        // The wheel is bounded to 1..365 days and starts at the window stored for this widget or
        // for the card.
        val days = WheelUi.add(this, row, "تعداد روز", 1, 365, Upcoming.days(this, w))
        Ui.add(box, row)
        val chosen = Upcoming.selected(this, w)
        // Each category maps to its own toggle, so saving can read every category's checked state;
        // a toggle starts checked when its category is in the saved selection.
        val kinds = Upcoming.categories.associateWith { Ui.add(box, Ui.toggle(this, DayEntries.label(it), it in chosen), top = 2) }
        Ui.add(box, Ui.button(this, "ذخیره", Ui.mint) {
            // Only the keys of checked toggles are saved, so unchecking every toggle saves an
            // empty set.
            Upcoming.configure(this, days.value, kinds.filterValues { it.isChecked }.keys, w)
            L.toast(this, "ذخیره شد"); render()
        })
        // today is computed once and shared by the item query and each row's days-left text, so
        // both use the same date.
        val today = CalendarData(this).today()
        val items = Upcoming.items(this, w, today)
        Ui.add(box, Ui.text(this, "همه\u0654 رویدادهای پیش رو", 18f, Ui.ink, true))
        if (items.isEmpty()) Ui.add(box, Ui.text(this, "رویدادی در این بازه نیست.", 13f, Ui.muted))
        items.forEach { item -> Ui.add(box, Ui.menu(this, item.text(this, today), DayEntries.label(item.category), DayEntries.icon(item.category)) { Upcoming.open(this, item) }, top = 4) }
    }
}
