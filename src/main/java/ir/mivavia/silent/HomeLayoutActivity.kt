/*
 * Builds a screen for editing the home layout: how many tiles it has, which tool each tile shows
 * and in what order, and the order and visibility of the calendar blocks. Edits are kept only in
 * the four in-memory fields until the save button writes them to preferences. Every change mutates
 * those fields and then calls render, which rebuilds the whole view tree from them. Saved instance
 * state takes precedence over preferences, so edits that have not been saved survive recreation of
 * the activity.
 */
package ir.mivavia.silent

import android.content.ClipData
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.min

// Customisable home-screen grid: pick each cell's tool.
class HomeLayoutActivity : LocalActivity() {
    /**
     * Number of cells drawn in the grid; the tabs set it to 6, 9, 12 or 16, but the stored
     * preference is used as read.
     */
    private var count = 16
    /**
     * Ordered tool keys, where index i fills cell i; the list may be shorter than count, and each
     * cell past its end shows an add placeholder.
     */
    val tiles = mutableListOf<String>()
    val blocks = mutableListOf<String>()
    /**
     * Block keys whose checkbox is unchecked.
     */
    private val hidden = mutableSetOf<String>()
    override fun onCreate(state: Bundle?) {
        super.onCreate(state); val p = Store(this).prefs
        count = state?.getInt("count") ?: p.getInt("home.count", 16)
        tiles += state?.getStringArrayList("tiles") ?: HomeTiles.read(this)
        blocks += state?.getStringArrayList("blocks") ?: BlockOrder.read(this, "calendar.blockOrder", BlockOrder.calendar)
        hidden += state?.getStringArrayList("hidden") ?: p.getStringSet("home.hidden", emptySet())!!.toList()
        render()
    }
    /**
     * Copies the fields into the bundle so that onCreate can restore edits that have not been
     * saved.
     */
    override fun onSaveInstanceState(out: Bundle) { out.putInt("count", count); out.putStringArrayList("tiles", ArrayList(tiles)); out.putStringArrayList("blocks", ArrayList(blocks)); out.putStringArrayList("hidden", ArrayList(hidden)); super.onSaveInstanceState(out) }
    fun render() {
        val body = Ui.column(this, 16); Ui.add(body, DesignV5.header(this, "چیدمان خانه"), bottom = 0)
        val top = Ui.card(this); Ui.add(top, Ui.text(this, "تعداد کاشی‌های خانه", 14f, Ui.ink, true), bottom = 0)
        val counts = listOf(6, 9, 12, 16)
        // If count is not one of the choices, indexOf returns -1 and the first tab is highlighted.
        Ui.add(top, DesignV5.tabs(this, counts.map { L.num(this, it) }, counts.indexOf(count).coerceAtLeast(0)) { count = counts[it]; render() })
        Ui.add(body, top)
        // A count of 16 gives a 4x4 grid; otherwise three columns are used, so 9 gives three rows
        // and 6 gives two.
        val grid = Ui.card(this); val columns = if (count == 16) 4 else 3
        for (start in 0 until count step columns) {
            val row = DesignV5.row(this)
            for (i in start until min(start + columns, count)) {
                val key = tiles.getOrNull(i)
                val tile = Ui.column(this, 4); tile.gravity = Gravity.CENTER
                // The colour is picked by row, so with three columns, cells 0 to 2 use pastel 0
                // and cell 12 wraps back to pastel 0.
                tile.background = Ui.shape(Ui.tone(DesignV5.pastels[(i / columns) % 4]), Ui.dp(tile.context, 12)); tile.tag = "layout-tile-$i"; tile.isFocusable = true
                tile.contentDescription = key?.let(HomeTiles::label) ?: "افزودن ابزار"
                tile.addView(Ui.icon(this, key?.let(HomeTiles::icon) ?: "plus", DesignV5.colors[(i / columns) % 4]), LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)))
                tile.addView(Ui.text(this, key?.let(HomeTiles::label) ?: "افزودن", 10f, Ui.ink, true).apply { gravity = Gravity.CENTER; maxLines = 2 }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@HomeLayoutActivity, 7) })
                tile.setOnClickListener { GlassDialog(this).setTitle("انتخاب ابزار").setItems(HomeTiles.defaults.map(HomeTiles::label).toTypedArray()) { _, which ->
                    val chosen = HomeTiles.defaults[which]; val old = tiles.indexOf(chosen)
                    // A filled cell swaps with the chosen tool's current position, so for [a,b,c],
                    // choosing c for cell 0 gives [c,b,a]. An empty cell removes any earlier
                    // occurrence of the tool and appends it, which fills the first empty cell
                    // rather than necessarily cell i.
                    if (i < tiles.size) { val before = tiles[i]; if (old >= 0) tiles[old] = before; tiles[i] = chosen } else { if (old >= 0) tiles.removeAt(old); tiles += chosen }
                    render()
                }.setNegativeButton("انصراف", null).show() }
                // The "tile:" prefix in the local state separates tile drags from block drags,
                // which use "block:".
                if (key != null) tile.setOnLongClickListener { tile.startDragAndDrop(ClipData.newPlainText("asa-home-tile", key), View.DragShadowBuilder(tile), "tile:$key", 0) }
                tile.setOnDragListener { v, e ->
                    fun draggedKey() = (e.localState as? String)?.takeIf { it.startsWith("tile:") }?.removePrefix("tile:")
                    when (e.action) {
                        // Accepts only drags that carry a current tile key; empty cells also
                        // accept them, but a drop on an empty cell changes nothing because key is
                        // null.
                        DragEvent.ACTION_DRAG_STARTED -> draggedKey() in tiles
                        DragEvent.ACTION_DRAG_ENTERED -> { v.alpha = .55f; true }
                        DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { v.alpha = 1f; true }
                        DragEvent.ACTION_DROP -> {
                            v.alpha = 1f; val dragged = draggedKey()
                            if (dragged in tiles && key in tiles && dragged != key) {
                                // Removes the dragged key, then inserts it at the target's
                                // original index: for [a,b,c,d], dragging a onto c gives
                                // [b,c,a,d], and dragging d onto b gives [a,d,b,c].
                                val a = tiles.indexOf(dragged); val b = tiles.indexOf(key); tiles.add(b, tiles.removeAt(a)); render()
                            }
                            true
                        }
                        else -> true
                    }
                }
                row.addView(tile, LinearLayout.LayoutParams(0, Ui.dp(this, 86), 1f).apply { setMargins(3,3,3,3) })
            }
            Ui.add(grid, row, bottom = 0)
        }
        Ui.add(body, grid); Ui.add(body, Ui.text(this, "برای تغییر ابزار، روی کاشی بزنید. برای جابه‌جایی، آن را نگه دارید و بکشید.", 12f, Ui.muted))
        val sections = Ui.card(this); Ui.add(sections, Ui.text(this, "ترتیب نمایش در خانه", 15f, Ui.ink, true), bottom = 0)
        blocks.forEachIndexed { i, key ->
            val row = DesignV5.row(this)
            // Toggling only updates hidden and skips render, because the checkbox already shows
            // the new state.
            row.addView(CheckBox(this).apply { isChecked = key !in hidden; contentDescription = BlockOrder.label(key); buttonTintList = ColorStateList.valueOf(Ui.accent); setOnCheckedChangeListener { _, on -> if (on) hidden -= key else hidden += key } }, LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 48)))
            row.addView(Ui.text(this, BlockOrder.label(key), 13f, Ui.ink), LinearLayout.LayoutParams(0, -2, 1f))
            listOf("↑" to -1, "↓" to 1).forEach { (label, delta) ->
                row.addView(Ui.button(this, label, Ui.sky) { val to = i + delta; if (to in blocks.indices) { blocks.add(to, blocks.removeAt(i)); render() } }.apply { minimumWidth = 0; minWidth = 0; isEnabled = i + delta in blocks.indices; contentDescription = if (delta < 0) "بالاتر" else "پایین‌تر" }, LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 44)))
            }
            row.setOnLongClickListener { row.startDragAndDrop(ClipData.newPlainText("asa-home-block", key), View.DragShadowBuilder(row), "block:$key", 0) }
            row.setOnDragListener { v, e ->
                fun dragged() = (e.localState as? String)?.takeIf { it.startsWith("block:") }?.removePrefix("block:")
                when (e.action) {
                    DragEvent.ACTION_DRAG_STARTED -> dragged() in blocks
                    DragEvent.ACTION_DRAG_ENTERED -> { v.alpha = .55f; true }
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { v.alpha = 1f; true }
                    // indexOf(key) is computed before removeAt, so this moves blocks the same way
                    // that tile drops move tiles.
                    DragEvent.ACTION_DROP -> { v.alpha = 1f; dragged()?.let { from -> if (from in blocks && from != key) { blocks.add(blocks.indexOf(key), blocks.removeAt(blocks.indexOf(from))); render() } }; true }
                    else -> true
                }
            }
            Ui.add(sections, row, bottom = 4)
        }
        Ui.add(body, sections)
        // Writes the four values synchronously with commit before closing; tiles and blocks are
        // stored as comma-joined strings.
        Ui.add(body, Ui.button(this, "ذخیرهٔ چیدمان") { Store(this).prefs.edit().putInt("home.count", count).putString("home.tiles", tiles.joinToString(",")).putString("calendar.blockOrder", blocks.joinToString(",")).putStringSet("home.hidden", hidden.toSet()).commit(); finish() }.apply { tag = "home-layout-save" })
        Ui.shell(this, ScrollView(this).apply { addView(body) })
    }
}
