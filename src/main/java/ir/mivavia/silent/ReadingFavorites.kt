/*
 * Stores eight favourite reading slots in shared preferences as a JSON array of catalog ids, and
 * builds the two-row, four-column tile grid that shows them. slots reads the stored ids and checks
 * them against the current catalog, save rewrites one slot, and the grid, picker and pin dialogs
 * all go through these two. A tile tap or long-press can open choose, whose callback calls
 * refresh. refresh swaps the whole grid for a newly built one in the same spot, so each tile's
 * captured entry is rebuilt from storage.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

import org.json.JSONArray

// Eight user-assigned quick tiles. Empty by default until the user chooses.
object ReadingFavorites {
    const val COUNT = 8
    private const val KEY = "reader.favorites"

    /**
     * Any stored value that isn't a current catalog id becomes null, including positions past the
     * end of the stored array, so the result always has COUNT items.
     */
    fun slots(c: Context): List<String?> {
        val valid = ReadingCatalog.entries(c).map { it.id }.toSet()
        // A stored string that can't be parsed as a JSON array falls back to an empty array, so
        // every slot reads as empty instead of throwing.
        val old = runCatching { JSONArray(Store(c).prefs.getString(KEY, "[]")) }.getOrElse { JSONArray() }
        return List(COUNT) { old.optString(it).takeIf { id -> id in valid } }
    }

    /**
     * Throws IllegalArgumentException for a slot outside 0..7 or an id not in the catalog. It
     * starts from slots, so ids that have left the catalog are cleared on every save. For example,
     * save(c, 3, id) with nothing stored writes eight positions with the id at index 3.
     */
    fun save(c: Context, slot: Int, id: String?) {
        require(slot in 0 until COUNT)
        require(id == null || ReadingCatalog.entries(c).any { it.id == id })
        val items = slots(c).toMutableList().also { it[slot] = id }
        val array = JSONArray().apply { items.forEach { put(it ?: "") } }
        // commit writes synchronously and reports failure, which check turns into an
        // IllegalStateException.
        val saved = Store(c).prefs.edit().putString(KEY, array.toString()).commit()
        check(saved) // No false success if Android refuses to persist this setting.
    }

    /**
     * Tags on the root, rows and tiles let refresh and other code find these views. Every call
     * reads slots again, so the grid reflects the latest saved state.
     */
    fun grid(a: Activity): LinearLayout {
        val root = Ui.column(a)
        root.tag = "reading-favorites"

        Ui.add(
            root,
            Ui.text(a, "دلخواه‌های من", 16f, Ui.ink, true),
            top = 0
        )
        Ui.add(
            root,
            Ui.text(
                a,
                "برای انتخاب لمس کنید؛ برای تغییر یا حذف نگه دارید.",
                11f,
                Ui.muted
            ),
            top = 2
        )

        val entriesById = ReadingCatalog.entries(a).associateBy { it.id }
        val assigned = slots(a)
        for (rowIndex in 0 until 2) {
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = L.direction(a)
                tag = "reading-favorites-row"
            }
            for (column in 0 until 4) {
                // Slots fill row by row: the second row's third tile is 1 * 4 + 2 = 6, labelled as
                // card 7.
                val slot = rowIndex * 4 + column
                val item = entriesById[assigned[slot]]
                val tile = Ui.column(a, 5).apply {
                    tag = "reading-favorite-$slot"
                    gravity = Gravity.CENTER
                    // Accent colours are picked by column, so each column keeps one colour in both
                    // rows, and Ui.accents needs at least four entries.
                    background = Ui.surface(a, Ui.accents[column], 12)
                    isClickable = true
                    isFocusable = true
                    contentDescription =
                        L.tr(a, "کارت {0}".replace("{0}", L.num(a, slot + 1))) +
                            ": " + (item?.let { L.tr(a, it.title) } ?: L.tr(a, "خالی"))
                    // An empty tile opens the picker and a filled one opens the entry. The tile
                    // passed to refresh isn't tagged as the grid, so refresh searches the activity
                    // content for the grid.
                    setOnClickListener {
                        if (item == null) choose(a, slot) { refresh(it) }
                        else ReadingCatalog.open(a, item.id)
                    }
                    // Option index 0 is always "change" and index 1 exists only for a filled tile,
                    // which the dialog handler relies on. Returning true consumes the long press
                    // so no click follows it.
                    setOnLongClickListener {
                        val options = if (item == null) {
                            arrayOf("تغییر انتخاب")
                        } else {
                            arrayOf("تغییر انتخاب", "خالی کردن کارت")
                        }
                        GlassDialog(a)
                            .setTitle(item?.title ?: "دلخواه‌های من")
                            .setItems(options.map { L.tr(a, it) }.toTypedArray()) { _, option ->
                                if (option == 0) choose(a, slot) { refresh(root) }
                                else { save(a, slot, null); refresh(root) }
                            }.show()
                        true
                    }
                }
                if (item == null) {
                    tile.addView(
                        Ui.text(a, "＋", 21f, Ui.accent).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(-1, Ui.dp(a, 22))
                    )
                } else {
                    // Entries in the ziyarat category get the prayer icon, and every other
                    // category gets the book icon.
                    tile.addView(
                        Ui.icon(a, if (item.category == "ziyarat") "prayer" else "book"),
                        LinearLayout.LayoutParams(Ui.dp(a, 22), Ui.dp(a, 22))
                    )
                }
                tile.addView(
                    Ui.text(a, item?.title ?: "انتخاب", 12f, Ui.ink, true)
                        .apply {
                            gravity = Gravity.CENTER
                            maxLines = 3
                            setLineSpacing(0f, 1f)
                            // Titles shrink from 13sp to 9sp in 1sp steps to fit within three
                            // lines. The zero height with weight 1 lets the title take the tile's
                            // remaining height.
                            setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                        },
                    LinearLayout.LayoutParams(-1, 0, 1f)
                )
                // Zero width with weight 1 splits the row into four equal tiles, each 82dp tall
                // with 2dp side margins.
                val lp = LinearLayout.LayoutParams(0, Ui.dp(a, 82), 1f).apply {
                    setMargins(Ui.dp(a, 2), 0, Ui.dp(a, 2), 0)
                }
                row.addView(tile, lp)
            }
            Ui.add(root, row, top = 5)
        }
        return root
    }

    /**
     * Accepts the grid itself or any view in the same activity. It returns silently if the grid,
     * its parent or an Activity context can't be found.
     */
    fun refresh(old: View) {
        val grid = if (old.tag == "reading-favorites") old else {
            val activity = old.context as? Activity ?: return
            (activity.findViewById<ViewGroup>(android.R.id.content))
                ?.findViewWithTag<View>("reading-favorites") ?: return
        }
        val parent = grid.parent as? ViewGroup ?: return
        val a = grid.context as? Activity ?: return
        val index = parent.indexOfChild(grid)
        val params = grid.layoutParams
        // Removing at the same index and re-adding with the old layout params keeps the new grid
        // where the old one sat among its siblings.
        parent.removeViewAt(index)
        parent.addView(this.grid(a), index, params)
    }

    /**
     * Maps Arabic yeh and kaf to their Persian forms, strips zero-width non-joiners and Arabic
     * diacritic marks, then trims and lowercases. This way, spelling variants of a title compare
     * equal.
     */
    private fun normalized(text: String): String =
        text.replace('ي', 'ی').replace('ك', 'ک').replace("\u200C", "")
            .replace(Regex("[\\u064B-\\u065F\\u0670]"), "").trim().lowercase()

    /**
     * The local category and entries vars are captured by the adapter, the filter function and the
     * click handler, so all three always see the current filtered list.
     */
    fun choose(a: Activity, slot: Int, onSaved: () -> Unit) {
        val root = Ui.column(a, 12)
        val search = EditText(a).apply {
            hint = L.tr(a, "جست\u200Cوجوی عنوان")
            setSingleLine(true)
            tag = "favorite-search"
            Ui.input(this)
        }
        Ui.add(root, search, top = 0)

        var category = "all"
        val categories = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = L.direction(a)
        }
        val list = ListView(a).apply {
            divider = null
            tag = "favorite-choices"
        }
        val allEntries = ReadingCatalog.entries(a)
        var entries = allEntries
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = entries.size
            override fun getItem(position: Int): ReadingEntry = entries[position]
            override fun getItemId(position: Int): Long = position.toLong()
            // Builds a new TextView on every call and ignores the convert view.
            override fun getView(position: Int, convert: View?, parent: ViewGroup): View =
                Ui.text(a, entries[position].title, 15f, Ui.ink, true).apply {
                    minimumHeight = Ui.dp(a, 50)
                    setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8))
                }
        }
        // Always filters from allEntries, not from the current list, so widening the category or
        // shortening the query brings items back. Titles match in both original and translated
        // form.
        fun filter() {
            val q = normalized(search.text.toString())
            entries = allEntries.filter {
                (category == "all" || category == it.category) &&
                    normalized(it.title + " " + L.tr(a, it.title)).contains(q)
            }
            adapter.notifyDataSetChanged()
        }
        list.adapter = adapter
        listOf("all" to "همه", "quran" to "قرآن", "dua" to "دعاها", "ziyarat" to "زیارت‌ها", "prayer" to "نمازها").forEach { (key, label) ->
            val tab = Ui.button(a, label, Ui.sky) {
                category = key; filter()
            }.apply {
                minimumWidth = 0
                minWidth = 0
                textSize = 11f
                setPadding(2, 4, 2, 4)
            }
            categories.addView(tab, LinearLayout.LayoutParams(0, -2, 1f))
        }
        Ui.add(root, categories, top = 4)
        // Takes the screen height in density-independent units, scaled by 0.34 and clamped to
        // 140..300. For example, 2400px at density 3 gives 800 * 0.34 = 272.
        val dialogHeight = (a.resources.displayMetrics.heightPixels /
            a.resources.displayMetrics.density * 0.34f).toInt().coerceIn(140, 300)
        Ui.add(root, list, dialogHeight, 4)
        val empty = Ui.text(a, "نتیجه‌ای پیدا نشد", 13f, Ui.muted).apply { gravity = Gravity.CENTER }
        Ui.add(root, empty, top = 0)
        // The list shows this label in its place whenever the filter leaves no entries.
        list.emptyView = empty

        val dialog = GlassDialog(a)
            .setTitle("انتخاب برای کارت {0}".replace("{0}", L.num(a, slot + 1)))
            .setView(root)
            .setNegativeButton("انصراف", null)
            .create()
        // Saves before calling onSaved, so a refresh in the callback reads the new value. The
        // position indexes the filtered list, which is the one on screen.
        list.setOnItemClickListener { _, _, position, _ ->
            save(a, slot, entries[position].id)
            dialog.dismiss()
            onSaved()
        }
        // The list is filtered again on every text change.
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filter()
            }
        })
        dialog.show()
    }

    /**
     * Lists all eight slots with their current titles. Picking one overwrites that slot without
     * asking, and save throws if the id isn't in the catalog.
     */
    fun pin(a: Activity, id: String) {
        val entries = ReadingCatalog.entries(a).associateBy { it.id }
        val labels = slots(a).mapIndexed { index, itemId ->
            L.tr(a, "کارت {0}".replace("{0}", L.num(a, index + 1))) +
                " • " + (entries[itemId]?.let { L.tr(a, it.title) } ?: L.tr(a, "خالی"))
        }
        GlassDialog(a)
            .setTitle("افزودن به دلخواه‌ها")
            .setItems(labels.toTypedArray()) { _, slot ->
                save(a, slot, id)
                L.toast(a, "در کارت ذخیره شد")
            }
            .setNegativeButton("انصراف", null)
            .show()
    }
}
