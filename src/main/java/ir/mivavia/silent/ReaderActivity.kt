/*
 * Shows either a searchable, tabbed catalogue of readings or one reading's lines, depending on
 * whether the "reading" extra is set. render rebuilds the whole screen from prefs each time. Every
 * control that changes a reader setting (font, size, theme, translation) first calls save to store
 * the scroll position, then writes the pref, then calls render, and render calls restore so the
 * reader lands on the same line. A position is kept per reading id as a line index plus a pixel
 * offset into that line, so it still points at the same line after size or theme changes move
 * everything.
 */
package ir.mivavia.silent

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Prayers and Quran: the catalogue, or one reading (extra "reading") with its remembered position. */
class ReaderActivity : LocalActivity() {
    /**
     * Lazy, so Store and the catalogue are built on first use, when the activity already has its
     * context.
     */
    private val p by lazy { Store(this).prefs }
    private val catalog by lazy { ReadingCatalog.entries(this) }
    /**
     * The order matters: a tab index maps into this list, and indexOf gives each catalogue row its
     * colour slot.
     */
    private val categories = listOf("all", "quran", "dua", "ziyarat", "prayer")
    private var category = "all"
    private var query = ""
    /**
     * Id of the open reading. Null shows the catalogue. It is also part of every reader.<id>.*
     * position key.
     */
    private var id: String? = null
    private var scroll: ScrollView? = null
    private var lines: LinearLayout? = null

    // Page fill and ink per reader.theme: light, sepia, dark.
    private val themes = listOf(0xFFFFFFFF.toInt() to 0xFF222222.toInt(), 0xFFF6EEDC.toInt() to 0xFF3B2F20.toInt(), 0xFF1E1F26.toInt() to 0xFFE8E6DF.toInt())

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        id = intent.getStringExtra("reading")
        // The intent's category wins over the last tab saved by the catalogue. A value that is not
        // in categories becomes all on the next line.
        category = intent.getStringExtra("category") ?: p.getString("reader.category", "all").orEmpty()
        if (category !in categories) category = "all"
        render()
    }

    /**
     * Stores the line in view before leaving, so reopening the same reading returns to it.
     */
    override fun onPause() {
        save("position", "offset")
        super.onPause()
    }

    private fun render() {
        val body = Ui.column(this, 16)
        scroll = ScrollView(this).apply { addView(body) }
        val reading = id
        // scroll and lines are replaced here, so callers must call save before render, while the
        // old layout is still in place.
        if (reading == null) catalogue(body) else reading(body, reading)
        Ui.shell(this, scroll!!)
        // Only a reading restores a position; the catalogue always opens at the top.
        if (reading != null) restore("position", "offset")
    }

    private fun catalogue(body: LinearLayout) {
        // A null lines makes save and restore return early while the catalogue is shown.
        lines = null
        Ui.add(body, DesignV5.header(this, "دعاها و قرآن"), top = 0)
        Ui.add(body, ReadingFavorites.grid(this))
        val rows = Ui.column(this)
        val tabs = FrameLayout(this)
        fun populate() {
            rows.removeAllViews()
            // Matches the trimmed query against both the raw and the translated title, ignoring
            // case. A blank query matches every entry.
            val shown = catalog.filter {
                (category == "all" || it.category == category) && (it.title + " " + L.tr(this, it.title)).contains(query.trim(), true)
            }
            // Ziyarat rows get the prayer icon and the rest get the book icon. The colour slot is
            // the category index mod 4, so prayer (index 4) shares slot 0 with all.
            shown.forEach { e ->
                Ui.add(rows, DesignV5.menu(this, e.title, e.source, if (e.category == "ziyarat") "prayer" else "book", categories.indexOf(e.category) % 4) { ReadingCatalog.open(this, e.id) })
            }
            if (shown.isEmpty()) Ui.add(rows, DesignV5.empty(this, "نتیجه‌ای پیدا نشد", "عبارت دیگری را جست‌وجو کنید."))
        }
        fun tabRender() {
            tabs.removeAllViews()
            // Tapping a tab saves it as the default category and redraws both the tabs, to move
            // the highlight, and the rows.
            tabs.addView(DesignV5.tabs(this, listOf("همه", "قرآن", "دعاها", "زیارت‌ها", "نمازها"), categories.indexOf(category)) {
                category = categories[it]
                p.edit().putString("reader.category", category).apply()
                tabRender(); populate()
            })
        }
        tabRender()
        Ui.add(body, tabs)
        Ui.add(body, DesignV5.search(this, "جست‌وجوی عنوان") { query = it; populate() })
        Ui.add(body, rows)
        populate()
    }

    private fun reading(body: LinearLayout, reading: String) {
        val entry = catalog.first { it.id == reading }
        val items = ReadingCatalog.lines(this, reading)
        // coerceIn keeps an out-of-range stored theme from throwing. For example, 5 becomes 2,
        // dark.
        val theme = p.getInt("reader.theme", 0).coerceIn(0, themes.lastIndex)
        val (page, ink) = themes[theme]
        // Defaults to 24 sp. resize keeps the stored value within 16..44.
        val size = p.getInt("reader.size", 24).toFloat()
        val showTranslation = p.getBoolean("reader.showTranslation", true)
        Ui.add(body, DesignV5.header(this, entry.title), top = 0)
        fun bar(vararg items: Pair<String, () -> Unit>) = Ui.add(body, DesignV5.row(this).apply {
            items.forEach { (label, action) -> addView(Ui.button(this@ReaderActivity, label, Ui.sky, action), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = Ui.dp(this@ReaderActivity, 4) }) }
        })
        bar("خط" to { choose("خط", ReaderFonts.names, ReaderFonts.selected(this)) { p.edit().putInt("reader.font", it).apply() } },
            "A−" to { resize(size - 2) }, "A+" to { resize(size + 2) },
            "پوسته" to { save("position", "offset"); p.edit().putInt("reader.theme", (theme + 1) % themes.size).apply(); render() })
        // The translation toggle and translator picker appear only when at least one line belongs
        // to a surah (surah > 0).
        if (items.any { it.surah > 0 }) bar(
            (if (showTranslation) "بدون ترجمه" else "با ترجمه") to { save("position", "offset"); p.edit().putBoolean("reader.showTranslation", !showTranslation).apply(); render() },
            "مترجم" to { choose("مترجم", QuranTranslations.names, QuranTranslations.keys.indexOf(QuranTranslations.selected(this))) { p.edit().putString("reader.translation", QuranTranslations.keys[it]).apply() } })
        bar("افزودن به دلخواه‌ها" to { ReadingFavorites.pin(this, reading) },
            "نشانک" to { save("bookmark", "bookmark.offset"); L.toast(this, "نشانک ذخیره شد") },
            "رفتن به نشانک" to { restore("bookmark", "bookmark.offset") })
        val list = Ui.column(this, 12).apply { background = Ui.surface(this@ReaderActivity, page, 16); tag = "reader-lines" }
        lines = list
        // Picks the typeface variant for the dark page when the theme index is 2.
        val face = ReaderFonts.onSurface(this, theme == 2)
        items.forEach { line ->
            val box = Ui.column(this, 6)
            if (line.note.isNotBlank()) box.addView(plain(line.note, 13f, Ui.blend(ink, page, .4f)))
            // Prose lines get no number. Other lines end with their localized number in
            // parentheses.
            box.addView(plain(line.text + if (line.prose) "" else " (" + L.num(this, line.number) + ")", size, ink).apply {
                // The scripture tag lets OrientationWatcher find this text view and step its size.
                tag = "scripture"; typeface = face; textDirection = View.TEXT_DIRECTION_RTL; setLineSpacing(0f, 1.4f)
            })
            if (line.after.isNotBlank()) box.addView(plain(line.after, size * .75f, ink).apply { tag = "scripture"; typeface = face })
            // The toggle hides Quran translations; other readings always show theirs.
            val translation = when {
                line.surah == 0 -> line.translation
                !showTranslation -> ""
                else -> line.translation.ifBlank { QuranTranslations.verse(this, line.surah, line.number) }
            }
            if (translation.isNotBlank()) box.addView(plain(translation, size * .6f, ink))
            if (line.afterTranslation.isNotBlank()) box.addView(plain(line.afterTranslation, size * .6f, ink))
            if (line.translationCredit.isNotBlank()) box.addView(plain(line.translationCredit, 11f, Ui.blend(ink, page, .4f)))
            line.links.forEach { link ->
                box.addView(Ui.button(this, catalog.firstOrNull { it.id == link }?.title ?: link, Ui.lavender) {
                    // https links open through NewsLinks. Anything else is treated as a catalogue
                    // id and opens as a reading.
                    if (link.startsWith("https://")) NewsLinks.open(this, link) else ReadingCatalog.open(this, link)
                })
            }
            list.addView(box)
        }
        Ui.add(body, list)
        Ui.add(body, Ui.text(this, entry.source + "\n" + entry.credit, 12f, Ui.muted))
    }

    private fun plain(value: String, size: Float, color: Int): TextView = TextView(this).apply {
        // Every reading text view is tagged user-content and sized in sp.
        text = value; tag = "user-content"; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    private fun resize(size: Float) {
        save("position", "offset")
        // The float size is truncated and then clamped, so A+ at 44 stays 44 and A− at 16 stays
        // 16.
        p.edit().putInt("reader.size", size.toInt().coerceIn(16, 44)).apply()
        render()
    }

    private fun choose(title: String, names: List<String>, selected: Int, pick: (Int) -> Unit) {
        // A pick stores the position, applies the choice through pick, closes the dialog and
        // redraws.
        GlassDialog(this).setTitle(title).setSingleChoiceItems(names.map { L.tr(this, it) }.toTypedArray(), selected) { d, i ->
            save("position", "offset"); pick(i); d.dismiss(); render()
        }.show()
    }

    /** Stores the first line in view and how far into it the page is scrolled. */
    private fun save(position: String, offset: String) {
        val s = scroll ?: return
        val list = lines ?: return
        // Before the first layout every child top is zero, so nothing is stored rather than a
        // wrong line.
        if (!s.isLaidOut) return
        // y is the scroll measured from the top of the lines column. For example, scrollY 900 with
        // list.top 300 gives 600.
        val y = s.scrollY - list.top
        // The first child whose bottom passes y is the top visible line. If a child spans
        // 550..700, y 600 stores index i with offset 50. If no child qualifies, nothing is stored.
        val i = (0 until list.childCount).firstOrNull { list.getChildAt(it).bottom > y } ?: return
        p.edit().putInt("reader.$id.$position", i).putInt("reader.$id.$offset", y - list.getChildAt(i).top).apply()
    }

    private fun restore(position: String, offset: String) {
        val s = scroll ?: return
        val list = lines ?: return
        // The -1 default and the range check skip restoring when nothing is saved or the reading
        // now has fewer lines.
        val i = p.getInt("reader.$id.$position", -1).takeIf { it in 0 until list.childCount } ?: return
        val move = { s.scrollTo(0, list.top + list.getChildAt(i).top + p.getInt("reader.$id.$offset", 0)) }
        // Right after render the new views are not laid out yet, so the scroll waits for the next
        // pre-draw pass. The listener removes itself, so it runs only once.
        if (s.isLaidOut) move() else s.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                s.viewTreeObserver.removeOnPreDrawListener(this)
                move()
                return true
            }
        })
    }
}
