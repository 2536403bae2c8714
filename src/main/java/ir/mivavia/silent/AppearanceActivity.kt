/*
 * Builds a settings screen for text size, language, font and lunar date correction, for the whole
 * app or for one widget. Widget mode applies when the widget id extra passes Widgets.type. Most
 * preference keys go through key(), so in widget mode the same controls write keys prefixed with
 * that widget's id. render() rebuilds the whole view tree and is called again after many changes;
 * handlers that save a value call changed() to refresh widgets and reschedule calendar refresh. A
 * font import runs through pickFont and onActivityResult, and the pending family is kept in
 * importing across recreation.
 */
package ir.mivavia.silent

import android.app.LocaleManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

class AppearanceActivity : LocalActivity() {
    private val store by lazy { Store(this) }
    /**
     * Null means app-wide mode; otherwise it holds the widget id that prefixes every key() lookup.
     */
    private var widget: Int? = null
    /**
     * Font family waiting for a picked document: set by pickFont, cleared in onActivityResult, and
     * saved in onSaveInstanceState so a recreation while the picker is open keeps it.
     */
    private var importing: String? = null
    /**
     * Positions must match Presentation.languages, since the language selector converts between
     * the two lists by position alone.
     */
    private val languageNames = listOf("فارسی", "English", "العربية", "اردو", "دری", "پښتو", "کوردی سۆرانی", "Kurdî", "Azərbaycan dili", "Тоҷикӣ", "ქართული", "Հայերեն")

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // A missing extra gives -1; it, or any id for which Widgets.type returns a negative value,
        // leaves widget null and the screen in app mode.
        widget = id.takeIf { Widgets.type(this, it) >= 0 }
        importing = state?.getString("importing")
        render()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("importing", importing)
        super.onSaveInstanceState(out)
    }

    /**
     * For example, widget 12 and "font" give "widget.12.font"; in app mode the name is used
     * unchanged.
     */
    private fun key(name: String) = if (widget != null) "widget.$widget.$name" else name
    private fun changed() { Widgets.updateAll(this); CalendarRefresh.schedule(this) }

    /**
     * Adds a bold label and a spinner, and calls choose only for selections that differ from the
     * last one seen.
     */
    private fun selector(parent: LinearLayout, label: String, items: List<String>, selected: Int, choose: (Int) -> Unit) {
        Ui.add(parent, Ui.text(this, label, 14f, Ui.ink, true), top = 16)
        // coerceIn turns a failed indexOf of -1 into position 0.
        val pick = Ui.selector(this, items).apply { setSelection(selected.coerceIn(items.indices)) }
        Ui.add(parent, pick, top = 6)
        pick.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            private var first = true
            private var last = selected
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
                // The first callback, which arrives from the initial selection, is skipped; later
                // repeats of the same position are ignored through last.
                if (!first && i != last) { choose(i); last = i }
                first = false
            }
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
    }

    /**
     * Builds a fresh view tree and hands it to Ui.shell, so callers can re-render after any
     * preference change.
     */
    private fun render() {
        val page = Ui.column(this)
        val content = Ui.column(this, 18)
        page.addView(ScrollView(this).apply { addView(content) })
        Ui.shell(this, page)
        Ui.add(content, DesignV5.header(this, if (widget == null) "ظاهر و تقویم" else "ظاهر این ویجت"), top = 0)
        if (widget == null) {
            Ui.add(content, DesignV5.hero(
                this,
                "آرامش، به وقت شما",
                "رنگ و اندازهٔ نوشته‌ها را انتخاب کنید",
                "calendar"
            ))
            Ui.add(content, Ui.button(this, "انتخاب رنگ برنامه", Ui.lavender) { Themes.picker(this) })
        }
        Ui.add(content, Ui.text(this, if (widget == null) "رنگ‌های آرام، نوشته‌های خوانا" else "تنظیمات فقط برای همین ویجت ذخیره می‌شوند", 13f, Ui.muted), top = 3)
        // With the lunarOnly extra set, the size, language, font and layout cards are skipped and
        // only the lunar card is shown.
        if (!intent.getBooleanExtra("lunarOnly", false)) {
        val size = Ui.card(this, Ui.sky)
        Ui.add(size, Ui.text(this, "اندازهٔ نوشته‌ها", 20f, Ui.ink, true), top = 0)
        if (widget == null) {
            // 90 to 160 in steps of 10 gives seek positions 0..7; app = true recreates this
            // activity when a drag ends.
            renderSizing(this, size, "متن برنامه", "app.textPercent", DisplayScale.appPercent(this), 90, 160, app = true)
            // This key is a literal and bypasses key(), so it is the shared default for widgets.
            renderSizing(this, size, "متن ویجت‌ها", "widget.textPercent", DisplayScale.widgetPercent(this), 90, 180)
        } else {
            renderSizing(this, size, "متن این ویجت", key("textPercent"), DisplayScale.widgetPercent(this, widget), 90, 180)
            // Removing the widget's own key makes it fall back, and render() then re-reads
            // DisplayScale.widgetPercent.
            Ui.add(size, Ui.button(this, "همان اندازهٔ پیش‌فرض ویجت‌ها", Ui.sky) { store.prefs.edit().remove(key("textPercent")).commit(); changed(); render() })
        }
        Ui.add(size, Ui.text(this, "اگر نوشته در کادر جا نشود، بخشی از آن کوتاه می‌شود؛ می‌توانید عرض ویجت را بیشتر کنید.", 12f, Ui.muted))
        Ui.add(content, size)

        val card = Ui.card(this)
        val language = store.prefs.getString(key("language"), null)
        // Widget mode puts an inherit entry first, shifting positions by one: a stored language at
        // Presentation index 2 shows at position 3, and an unset one (indexOf(null) = -1) shows at
        // 0, the inherit entry.
        selector(card, "زبان", if (widget == null) languageNames else listOf("همان زبان برنامه") + languageNames, if (widget == null) Presentation.languages.indexOf(L.code(this)) else Presentation.languages.indexOf(language) + 1) {
            // Position 0 in widget mode deletes the key; any other position has the offset
            // subtracted to index Presentation.languages.
            store.prefs.edit().apply { if (widget != null && it == 0) remove(key("language")) else putString(key("language"), Presentation.languages[it - if (widget == null) 0 else 1]) }.commit()
            Core.language = L.code(this)
            // On API 33 and newer, app mode also sets the per-app locale through LocaleManager;
            // recreate() then rebuilds the screen.
            if (widget == null && Build.VERSION.SDK_INT >= 33) getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(L.code(this))
            changed(); recreate()
        }
        // True only for a widget without its own font key, which selects the inherit entry.
        val fontInherited = widget != null && !store.prefs.contains(key("font"))
        // Fonts whose file FontBook.exists rejects get a marker appended to their display name.
        val fontNames = FontBook.names.mapIndexed { index, name ->
            if (!FontBook.exists(this, FontBook.keys[index])) "$name • ${L.tr(this, "نیاز به فایل فونت")}" else name
        }
        // Uses the same one-position shift for widget mode as the language selector.
        selector(
            card,
            "فونت",
            if (widget == null) fontNames else listOf("همان فونت برنامه") + fontNames,
            if (fontInherited) 0 else FontBook.keys.indexOf(FontBook.selected(this, widget)) + if (widget == null) 0 else 1
        ) { position ->
            if (widget != null && position == 0) {
                store.prefs.edit().remove(key("font")).commit(); changed(); render()
            } else {
                val font = FontBook.keys[position - if (widget == null) 0 else 1]
                // A font without a file is not saved here; pickFont starts an import, and the key
                // is written only after the import succeeds.
                if (FontBook.exists(this, font)) { store.prefs.edit().putString(key("font"), font).commit(); changed(); render() } else pickFont(font)
            }
        }
        Ui.add(card, Ui.notice(this, "ایران‌سنس و وزیرمتن داخل برنامه نصب هستند و بدون فایل جداگانه کار می‌کنند. برای میترا، هما و نازنین فایل اصلی TTF یا OTF را وارد کنید.", Ui.sky))
        Ui.add(card, Ui.button(this, "وارد کردن یا جایگزینی فایل فونت", Ui.sky) {
            // drop(2) leaves out the first two fonts, so i + 2 maps the dialog position back to
            // FontBook.keys.
            GlassDialog(this).setTitle("انتخاب فونت").setItems(FontBook.names.drop(2).map { L.tr(this, it) }.toTypedArray()) { _, i -> pickFont(FontBook.keys[i + 2]) }.show()
        })
        // Shown in the font of this widget, or of the app when widget is null.
        val preview = Ui.text(this, "آرامش، به وقت شما • ۱۲:۳۰\nCalm moments • 12:30\nلحظات هادئة • ١٢:٣٠", 19f, Ui.accent).apply { gravity = Gravity.CENTER; tag = "font-preview"; typeface = FontBook.face(context, FontBook.selected(context, widget)) }
        Ui.add(card, preview)
        Ui.add(content, card)
        // The layout card is added only for widgets whose Widgets.type is 5.
        if (widget != null && Widgets.type(this, widget!!) == 5) {
            val clock = Ui.card(this, Ui.sky)
            Ui.add(clock, Ui.text(this, "چیدمان ویجت", 20f, Ui.ink, true), top = 0)
            // An unset value defaults to 1 and is mapped through Presentation.block; the chosen
            // position is stored directly and nothing is re-rendered.
            selector(clock, "کادر اوقات شرعی", listOf("معمولی", "فشرده", "پنهان"), Presentation.block(store.prefs.getInt(key("prayerBlock"), 1))) { store.prefs.edit().putInt(key("prayerBlock"), it).commit(); changed() }
            selector(clock, "کادر سایلنت", listOf("معمولی", "فشرده", "پنهان"), Presentation.block(store.prefs.getInt(key("silentBlock"), 1))) { store.prefs.edit().putInt(key("silentBlock"), it).commit(); changed() }
            // Block order is saved under this widget's key, and changed() runs when the dialog
            // completes.
            Ui.add(clock, Ui.button(this, "جابجایی بلوک‌ها", Ui.sky) { BlockOrder.settings(this, key("blockOrder"), BlockOrder.widget) { changed() } })
            Ui.add(clock, Ui.text(this, "یادآور فعال جای مناسبت روز نمایش داده می‌شود؛ با انجام یا تعویق، مناسبت برمی‌گردد.", 12f, Ui.muted))
            Ui.add(clock, Ui.notice(this, "روی هر تاریخ بزنید تا نمایش عددی و نام ماه جابه‌جا شود. ترتیب: میلادی در چپ، شمسی در وسط، قمری در راست.", Ui.sky))
            Ui.add(clock, Ui.text(this, "برای کوچک کردن ویجت، روی آن نگه دارید و دستگیره‌های پایین یا کنار را بکشید.", 12f, Ui.muted))
            Ui.add(clock, Ui.text(this, "فونت و ارقام ساعت با مجوز زمان‌بندی دقیق به‌روز می‌شوند؛ بدون این مجوز ساعت زنده با فونت سیستم نمایش داده می‌شود.", 12f, Ui.muted))
            Ui.add(content, clock)
        }
        }

        // The lunar offset is stored under the unprefixed "calendar.hijriAdjust", so it changes
        // the app and every widget even in widget mode.
        val calendar = Ui.card(this, Ui.lavender)
        Ui.add(calendar, Ui.text(this, "اصلاح تاریخ قمری", 20f, Ui.ink, true), top = 0)
        Ui.add(calendar, Ui.text(this, "اگر آغاز ماه قمری جابه‌جا شد، روزها را کم یا زیاد کنید.", 13f, Ui.muted))
        val value = Ui.text(this, "", 22f, Ui.accent, true).apply { gravity = Gravity.CENTER }
        val note = Ui.text(this, "", 14f, Ui.muted).apply { gravity = Gravity.CENTER }
        // Reads the adjustment from CalendarData on each call instead of caching it, so the label
        // follows whatever was last written.
        fun refresh() {
            val days = CalendarData(this).lunarAdjust()
            value.text = "${L.num(this@AppearanceActivity, if (days > 0) "+$days" else "$days")} ${L.tr(this@AppearanceActivity, "روز")}"
            note.text = Presentation.orderedDate(Presentation.date(CalendarData(this).today(), "lunar", true, L.code(this), days))
        }
        fun adjust(delta: Int) {
            // The new total passes through Presentation.lunarOffset before it is saved, so its
            // bounds apply.
            val next = Presentation.lunarOffset(CalendarData(this).lunarAdjust() + delta)
            store.prefs.edit().putInt("calendar.hijriAdjust", next).commit(); refresh(); changed()
        }
        // Left-to-right is forced so that minus stays on the left and plus on the right in
        // right-to-left locales.
        Ui.add(calendar, LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_LTR; gravity = Gravity.CENTER_VERTICAL
            addView(Ui.button(this@AppearanceActivity, "−", Ui.sky) { adjust(-1) }.apply { contentDescription = L.tr(this@AppearanceActivity, "یک روز عقب") }, LinearLayout.LayoutParams(Ui.dp(this@AppearanceActivity, 56), Ui.dp(this@AppearanceActivity, 52)))
            addView(value, LinearLayout.LayoutParams(0, Ui.dp(this@AppearanceActivity, 52), 1f))
            addView(Ui.button(this@AppearanceActivity, "+", Ui.sky) { adjust(1) }.apply { contentDescription = L.tr(this@AppearanceActivity, "یک روز جلو") }, LinearLayout.LayoutParams(Ui.dp(this@AppearanceActivity, 56), Ui.dp(this@AppearanceActivity, 52)))
        })
        Ui.add(calendar, note)
        refresh()
        Ui.add(calendar, Ui.button(this, "بازگشت به تقویم اصلی", Ui.sky) { store.prefs.edit().putInt("calendar.hijriAdjust", 0).commit(); refresh(); changed() })
        Ui.add(calendar, Ui.notice(this, "این اصلاح فقط نمایش قمری را تغییر می‌دهد. تعطیلی‌ها همچنان از تقویم رسمی هستند؛ تاریخ و ساعت یادآورهای قبلی تغییر نمی‌کند.", Ui.sky))
        Ui.add(content, calendar)
    }

    /**
     * Maps a percent range onto a SeekBar in 10% steps: min 90 and max 180 give max 9, and current
     * 120 gives progress 3.
     */
    private fun renderSizing(activity: AppearanceActivity, sizes: LinearLayout, label: String, pref: String, current: Int, min: Int, max: Int, app: Boolean = false) {
        val title = Ui.text(activity, "", 15f, Ui.ink, true)
        Ui.add(sizes, title)
        val sample = Ui.text(activity, "امروز، به وقت آرامش • ۱۲:۳۰", 16f, Ui.accent).apply { gravity = Gravity.CENTER }
        Ui.add(sizes, sample)
        // Integer division floors an off-step value: 125 starts at progress 3, which means 120.
        val seek = SeekBar(activity).apply { this.max = (max - min) / 10; progress = (current - min) / 10; contentDescription = L.tr(context, label) }
        Ui.add(sizes, seek, 48)
        renderSizingPreview(title, activity, label, sample, current)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, value: Int, user: Boolean) {
                // Progress 4 with min 90 gives 130%.
                val percent = min + value * 10
                renderSizingPreview(title, activity, label, sample, percent)
                // The value is saved on every step of a user drag, but widgets are refreshed only
                // when the drag stops.
                if (user) activity.store.prefs.edit().putInt(pref, percent).commit()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            // Only the app-wide text size needs a recreate, to apply the new size to this screen.
            override fun onStopTrackingTouch(bar: SeekBar) { activity.changed(); if (app) activity.recreate() }
        })
    }

    private fun renderSizingPreview(title: TextView, activity: AppearanceActivity, label: String, sample: TextView, value: Int) {
        title.text = "${L.tr(activity, label)} • ${L.num(activity, value)}٪"
        // Scales a 16sp base: 130% gives 20.8sp.
        sample.textSize = value * 16f / 100f
    }

    internal fun pickFont(family: String) {
        importing = family
        try {
            // Request code 71 is the one onActivityResult accepts.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 71)
        } catch (_: Exception) {
            // When no activity can open documents, the pending family is dropped and the screen is
            // redrawn.
            L.toast(this, "فایل‌خوان در دسترس نیست"); importing = null; render()
        }
    }

    @Deprecated("Activity result retained for dependency-free Android build")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != 71) return
        // Cleared before the result is checked, so a cancelled or failed pick leaves nothing
        // pending.
        val family = importing; importing = null
        if (result == RESULT_OK && data?.data != null && family != null) {
            try {
                FontBook.import(this, family, data.data!!)
                store.prefs.edit().putString(key("font"), family).commit(); changed()
                L.toast(this, "فونت ذخیره شد")
            } catch (cause: Exception) { L.toast(this, cause.message ?: "فایل فونت معتبر نیست") }
        }
        // Redraws in every case for this request, so font names and the preview reflect any
        // imported file.
        render()
    }
}
