/*
 * An Android screen for configuring a calendar home-screen widget of type 5, or a settings set
 * under id -1 when it is opened without a widget id. onCreate checks the id, seeds defaults and
 * calls render, which builds a scrolling column of drawers, an additional-rows list, conditional
 * module links and a live preview. Every edit first writes to SharedPreferences or
 * CalendarAdditions and then calls changed(). changed() pushes the new state to the placed widget,
 * rebuilds the preview and re-evaluates which module drawers apply.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

class CalendarAdvancedActivity : LocalActivity() {
    /**
     * widget stays -1 when no id extra is present; every preference key built from it then
     * contains -1.
     */
    internal var widget = -1; private lateinit var preview: FrameLayout
    private lateinit var additions: LinearLayout; private lateinit var moduleSettings: LinearLayout
    /**
     * Any id that belongs to a widget of a type other than 5 ends the activity before render runs,
     * so preview and the other lateinit views stay unassigned.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); widget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1); if (widget >= 0 && Widgets.type(this, widget) != 5) { finish(); return }; CombinedContent.defaults(this, widget); render() }
    /**
     * The guard covers the early finish in onCreate. Refreshing here picks up changes made in
     * sub-screens opened from the drawers, such as appearance or prayer location.
     */
    override fun onResume() { super.onResume(); if (::preview.isInitialized) refreshPreview() }
    /**
     * The home-screen update runs only for a real widget id, but the preview and module drawers
     * are rebuilt in both cases.
     */
    internal fun changed() { Store(this).clearTap(); WidgetTapFeedback.cancel(this); if (widget >= 0) Widgets.update(this, widget); refreshPreview(); drawModuleSettings() }
    /**
     * The container grows 54 dp per additional row over a 220 dp base. With two additions, for
     * example, it is 2 * 54 + 220 = 328 dp.
     */
    private fun refreshPreview() { preview.removeAllViews(); preview.layoutParams?.let { it.height = Ui.dp(this, CalendarAdditions.read(this, widget).size * 54 + 220); preview.layoutParams = it }; try {
        // The preview is rendered in dp units, while the container height above is in pixels
        val h = CalendarAdditions.read(this, widget).size * 54 + 220
            // The available width is converted to dp with 32 dp of margin taken off. A 1080 px
            // screen at density 3 gives 360 - 32 = 328.
            val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() - 32
            // A lambda that renders the widget as type 5 is passed along. The returned object is
            // then applied to inflate a view in this activity's context.
            val v = CombinedContent.preview(this, widget, width, h) { Widgets.render(this, widget, 5) }.apply(this, preview)
            // On a rendering failure, the exception is recorded and a text placeholder is shown,
            // so the settings screen stays usable.
            disablePreview(v); preview.addView(v, FrameLayout.LayoutParams(-1, -1)) } catch (e: Exception) { Diagnostics.record(this, "پیش‌نمایش ویجت", e); preview.addView(Ui.text(this, "پیش‌نمایش در دسترس نیست")) } }
    /**
     * The walk is recursive, so every descendant of the preview loses clickability and focus, not
     * just the root.
     */
    private fun disablePreview(v: View) { v.isClickable = false; v.isFocusable = false; (v as? ViewGroup)?.let { for (i in 0 until it.childCount) disablePreview(it.getChildAt(i)) } }
    private fun render() {
        val p = Store(this).prefs; val root = Ui.column(this); val body = Ui.column(this, 16); root.addView(ScrollView(this).also { it.addView(body) }); Ui.shell(this, root)
        Ui.add(body, Ui.button(this, "بازگشت", Ui.sky) { finish() }, bottom = 0)
        Ui.add(body, Ui.text(this, "ویجت تقویم", 26f, Ui.ink, true))
        // The initial height of 220 equals the preview height with zero additional rows.
        preview = FrameLayout(this); preview.tag = "calendar-widget-preview"; Ui.add(body, preview, 220)
        Ui.add(body, Ui.text(this, "ساعت و مناسبت‌ها ثابت‌اند؛ بخش‌های دیگر را از کشوها تغییر دهید.", 13f, Ui.muted))
        val prefix = "calendar.$widget."
        // commit writes synchronously, so the new value is stored before changed() triggers the
        // widget update.
        Drawers.add(body, "سه تاریخ", prefix + "dates") { box -> Ui.add(box, Ui.toggle(this, "نمایش سه تاریخ", CombinedContent.shown(this, widget, "dates")).also { it.setOnCheckedChangeListener { _, v -> p.edit().putBoolean("widget.$widget.show.dates", v).commit(); changed() } }) }
        // The two lists are parallel: spinner position i stands for modes[i].
        val modes = listOf("prayer", "silent", "timer", "news", "upcoming", "none"); val labels = listOf("اوقات شرعی", "کنترل‌های سایلنت", "تایمر معکوس", "خبر تک‌خطی", "یادآور معکوس", "پنهان")
        // A stored mode that is missing from modes gives indexOf -1, which is clamped to position
        // 0. The last check skips selection callbacks that repeat the current position, so only a
        // real change writes. That write also sets the matching prayerBlock or silentBlock flag to
        // 1.
        listOf(Triple("upper", "ردیف اول زیر ساعت", CombinedContent.upper(this, widget)), Triple("controls", "ردیف دوم زیر ساعت", CombinedContent.controls(this, widget))).forEach { (k, t, selected) -> Drawers.add(body, t, prefix + k) { box -> val sp = Ui.selector(this, labels).apply { setSelection(modes.indexOf(selected).coerceAtLeast(0)) }; Ui.add(box, sp); var last = sp.selectedItemPosition; sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(a: AdapterView<*>?, v: View?, i: Int, id: Long) { if (i != last) { last = i; p.edit().putString("widget.$widget.$k", modes[i]).putInt("widget.$widget.${if (k == "upper") "prayerBlock" else "silentBlock"}", 1).commit(); changed() } }; override fun onNothingSelected(a: AdapterView<*>?) {} } } }
        Ui.add(body, Ui.text(this, "ردیف‌های بیشتر", 18f, Ui.ink, true))
        additions = Ui.column(this).also { Ui.add(body, it) }
        drawAdditions()
        // The chosen dialog index is used directly in CalendarAdditions.modes, so labels and modes
        // must stay in the same order.
        Ui.add(body, Ui.button(this, "＋ افزودن ردیف", Ui.mint) { GlassDialog(this).setTitle("افزودن ردیف به ویجت تقویم").setItems(CalendarAdditions.labels.map { L.tr(this, it) }.toTypedArray()) { _, i -> CalendarAdditions.add(this, widget, CalendarAdditions.modes[i]); drawAdditions(); changed() }.show() })
        Ui.add(body, Ui.text(this, "برای خوانایی ردیف‌های بیشتر، ارتفاع ویجت را روی صفحه\u0654 اصلی بزرگ کنید. هر ردیف تایمر تنظیمات مستقل دارد.", 12f, Ui.muted))
        // moduleSettings is assigned before its first draw. The guard in drawModuleSettings
        // returns early for any earlier call.
        moduleSettings = Ui.column(this).also { Ui.add(body, it) }; drawModuleSettings()
        // Visibility keys use the position i in prayerSlots, not the slot code. If the slots are
        // [2, 6], the toggle for slot 6 stores prayerVisible.1. getValue throws for a slot outside
        // 0..7.
        Drawers.add(body, "اوقات شرعی", prefix + "prayers") { box -> val names = mapOf(0 to "صبح", 1 to "طلوع", 2 to "ظهر", 3 to "غروب", 4 to "مغرب", 5 to "نیمه‌شب", 6 to "عصر", 7 to "عشا"); CombinedContent.prayerSlots(this@CalendarAdvancedActivity).forEachIndexed { i, slot -> Ui.add(box, Ui.toggle(this, names.getValue(slot), CombinedContent.prayerShown(this@CalendarAdvancedActivity, widget, i)).also { it.setOnCheckedChangeListener { _, v -> p.edit().putBoolean("widget.$widget.prayerVisible.$i", v).commit(); changed() } }) }; Ui.add(box, Ui.button(this, "شهر و موقعیت اوقات شرعی", Ui.sky) { startActivity(Intent(this, LocationActivity::class.java)) }) }
        Drawers.add(body, "خبر تک‌خطی", prefix + "news") { box -> Ui.add(box, Ui.button(this, "منابع خبر و دریافت خبرها", Ui.sky) { startActivity(Intent(this, ToolsActivity::class.java).putExtra("tool", "news")) }) }
        Drawers.add(body, "یادآور معکوس", prefix + "upcoming") { box -> Ui.add(box, Ui.button(this, "دسته‌ها و تعداد روز", Ui.mint) { startActivity(Intent(this, UpcomingActivity::class.java).putExtra("appWidgetId", widget)) }) }
        Drawers.add(body, "ظاهر این ویجت", prefix + "appearance") { box -> Ui.add(box, Ui.button(this, "فونت و رنگ", Ui.lavender) { startActivity(Intent(this, AppearanceActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)) }) }
        Ui.add(body, Ui.text(this, "تغییرات ذخیره می‌شوند. پنهان‌کردن یک ردیف، هشدار فعال را متوقف نمی‌کند.", 12f, Ui.muted))
        // The pin button appears only when no widget is bound. It asks the launcher to pin a
        // CombinedWidget, or shows a toast when pinning is unsupported.
        if (widget < 0) Ui.add(body, Ui.button(this, "افزودن به صفحه\u0654 اصلی") {
            val m = AppWidgetManager.getInstance(this)
            if (m.isRequestPinAppWidgetSupported) m.requestPinAppWidget(ComponentName(this, CombinedWidget::class.java), null, null)
            else L.toast(this, "از منوی ویجت‌های گوشی، ویجت تقویم آسا را اضافه کنید")
        })
        refreshPreview()
    }
    private fun drawModuleSettings() {
        if (!::moduleSettings.isInitialized) return; moduleSettings.removeAllViews(); val modes = listOf(CombinedContent.upper(this, widget), CombinedContent.controls(this, widget))
    // The silent drawer appears if either fixed row or any additional row uses silent mode. It
    // opens the widget's own config page for a real id and the main screen otherwise.
    if ("silent" in (modes + CalendarAdditions.read(this, widget).map { it.mode })) Drawers.add(moduleSettings, "زمان‌های سایلنت", "calendar.$widget.silent") { box -> Ui.add(box, Ui.button(this, "ویرایش زمان‌های سایلنت", Ui.sky) { startActivity(Intent(this, if (widget >= 0) WidgetConfigActivity::class.java else MainActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("page", 1)) }) }
        // Only the two fixed rows are checked here. Timer rows in the additional list get their
        // own edit button in drawAdditions, keyed by the row's key.
        if ("timer" in listOf(CombinedContent.upper(this, widget), CombinedContent.controls(this, widget))) Drawers.add(moduleSettings, "تایمر معکوس", "calendar.$widget.timers") { box -> Ui.add(box, Ui.button(this, "ویرایش تایمرها", Ui.mint) { startActivity(Intent(this, CountdownConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("embedded", true)) }) }
    }
    /**
     * Rows are numbered from 3 because the two fixed rows under the clock come first. Up is
     * disabled on the first row and down on the last. Deleting is refused while any countdown
     * run's widget equals the row key. A type change keeps the row's key and position and replaces
     * only its mode.
     */
    internal fun drawAdditions() { additions.removeAllViews(); val rows = CalendarAdditions.read(this, widget); rows.forEachIndexed { i, row -> val box = Ui.card(this, Ui.sky); Ui.add(box, Ui.text(this, "${L.num(this, i + 3)} • ${L.tr(this, CalendarAdditions.labels[CalendarAdditions.modes.indexOf(row.mode)])}", 15f, Ui.ink, true), bottom = 0); val h = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; fun b(t: String, enabled: Boolean = true, action: () -> Unit) { h.addView(Ui.button(this@CalendarAdvancedActivity, t, Ui.sky, action).also { it.isEnabled = enabled }, LinearLayout.LayoutParams(0, -2, 1f)) }; b("↑", i > 0) { move(rows, i, i - 1) }; b("↓", i < rows.lastIndex) { move(rows, i, i + 1) }; b("حذف") { if (CountdownEngine(this).runs().any { it.widget == row.key }) L.toast(this, "ابتدا تایمرهای این ردیف را متوقف کنید") else { CalendarAdditions.remove(this, widget, row.key); drawAdditions(); changed() } }; Ui.add(box, h); Ui.add(box, Ui.button(this, "تغییر نوع ردیف", Ui.lavender) { GlassDialog(this).setTitle("تغییر نوع ردیف").setItems(CalendarAdditions.labels.map { L.tr(this, it) }.toTypedArray()) { _, m -> CalendarAdditions.write(this, widget, rows.map { if (it.key == row.key) it.copy(mode = CalendarAdditions.modes[m]) else it }); drawAdditions(); changed() }.show() })
        if (row.mode == "upcoming") Ui.add(box, Ui.button(this, "دسته‌ها و تعداد روز", Ui.mint) { startActivity(Intent(this, UpcomingActivity::class.java).putExtra("appWidgetId", widget)) })
    if (
            row.mode == "timer") Ui.add(box, Ui.button(this, "ویرایش تایمرها", Ui.mint) { startActivity(Intent(this, CountdownConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, row.key)) })
        Ui.add(additions, box) } }
    /**
     * The row is removed, then inserted at the target index. Moving index 1 to 0 in [A, B, C]
     * gives [B, A, C]. Each redraw rebuilds rows, so the captured list is current for the next
     * move.
     */
    private fun move(rows: List<CalendarAddition>, from: Int, to: Int) { CalendarAdditions.write(this, widget, rows.toMutableList().also { it.add(to, it.removeAt(from)) }); drawAdditions(); changed() }
}
