/*
 * Keeps user-chosen orders of named blocks in SharedPreferences as comma-joined strings, and
 * provides a dialog for editing them. read rebuilds a usable order from whatever is saved: it
 * drops unknown and repeated names, appends defaults that are missing, and applies calendar-only
 * placement for "upcoming" and "dhikr". move and the dialog built by edit both reorder a list in
 * memory and then write it back under the same key. settings links the pieces: it reads the
 * current order, opens the editor, and on save commits the order and calls the caller's callback.
 */
package ir.mivavia.silent

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/** Customizable block order for the calendar screen and the widgets. */
object BlockOrder {
    val calendar = listOf("dhikr", "month", "day", "upcoming", "prayer", "reminders", "news", "tiles")
    val widget = listOf("prayer", "silent")

    // Every ordering of the three widget controls.
    val variants = listOf(
        listOf("prayer", "reminder", "silent"),
        listOf("prayer", "silent", "reminder"),
        listOf("reminder", "prayer", "silent"),
        listOf("reminder", "silent", "prayer"),
        listOf("silent", "prayer", "reminder"),
        listOf("silent", "reminder", "prayer")
    )

    fun read(c: Context, key: String, defaults: List<String>): List<String> = read(Store(c).prefs, key, defaults)

    fun read(prefs: SharedPreferences, key: String, defaults: List<String>): List<String> {
        // A missing key yields the empty string, which splits into one empty name that the
        // defaults filter then removes.
        val saved = prefs.getString(key, "")!!.split(',').filter { it in defaults }.distinct()
        val result = (saved + defaults.filter { it !in saved }).toMutableList()
        if (key == "calendar.blockOrder" && "upcoming" !in saved && "upcoming" in defaults) {
            result.remove("upcoming")
            // If "day" is absent, indexOf returns -1, so upcoming goes first.
            result.add((result.indexOf("day") + 1).coerceAtLeast(0), "upcoming")
        }
        // This only applies while dhikr is unsaved; once a saved order contains it, its saved
        // place wins.
        if (key == "calendar.blockOrder" && "dhikr" !in saved && "dhikr" in defaults) {
            result.remove("dhikr")
            result.add(0, "dhikr")
        }
        return result
    }

    // Moves source to target's place, as a drop on the target does; names not in the order are ignored.
    fun move(prefs: SharedPreferences, key: String, defaults: List<String>, source: String, target: String) {
        val order = read(prefs, key, defaults).toMutableList()
        // In these cases the stored value is left as it was.
        if (source == target || source !in order || target !in order) return
        // The target index is taken before the removal, so the source lands on the target's old
        // slot. For [a,b,c], moving a onto c gives [b,c,a], and moving c onto a gives [c,a,b].
        order.add(order.indexOf(target), order.removeAt(order.indexOf(source)))
        prefs.edit().putString(key, order.joinToString(",")).commit()
    }

    /**
     * The defaults are the widget list, so any "reminder" entry is filtered out; a saved
     * "silent,prayer" gives 4, and anything else gives 0.
     */
    fun widgetVariant(c: Context, id: Int) = if (read(c, "widget.$id.blockOrder", widget).first() == "silent") 4 else 0

    /**
     * Any key not listed, "silent" included, falls through to the last label.
     */
    fun label(key: String) = when (key) {
        "prayer" -> "اوقات شرعی"
        "month" -> "تقویم ماه"
        "dhikr" -> "ذکر روز"
        "news" -> "خبر روز"
        "day" -> "تاریخ‌های روز"
        "upcoming" -> "یادآور معکوس"
        "tiles" -> "کاشی‌های خانه"
        "reminders", "reminder" -> "یادآورها"
        else -> "کنترل‌های سایلنت"
    }

    fun settings(c: Context, key: String, defaults: List<String>, changed: () -> Unit) {
        edit(c, read(c, key, defaults), ::label) {
            Store(c).prefs.edit().putString(key, it.joinToString(",")).commit()
            changed()
        }
    }

    fun edit(
        c: Context,
        original: List<String>,
        label: (String) -> String,
        save: (List<String>) -> Unit
    ) {
        // The dialog edits a copy, so cancelling leaves the caller's list and the stored order
        // untouched.
        val order = original.toMutableList()
        val box = Ui.column(c, 16)
        val list = Ui.column(c)
        Ui.add(
            box,
            Ui.text(
                c,
                "دستگیره را نگه دارید و بکشید، یا از فلش‌ها استفاده کنید.",
                13f,
                Ui.muted
            ),
            bottom = 0
        )
        Ui.add(box, list)
        // Declared before use so each row can request, and consume, a redraw after moves.
        lateinit var draw: () -> Unit
        // Arrow buttons and drops both use this move. Out-of-range indices, such as the -1 from an
        // unknown drag, do nothing.
        fun move(from: Int, to: Int) {
            if (from != to && from in order.indices && to in order.indices) {
                order.add(to, order.removeAt(from))
                draw()
            }
        }
        // Every row is rebuilt on each redraw. Each row's closures capture its index i, so the
        // indices stay correct only because every move calls draw.
        draw = {
            list.removeAllViews()
            order.forEachIndexed { i, key ->
                val row = LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutDirection = L.direction(c)
                    // Colours follow the row position (i % 4), not the block.
                    background = Ui.surface(c, Ui.accents[i % 4], 14)
                    val handle = Ui.button(c, "≡", Ui.sky) { }
                    handle.contentDescription = "${L.tr(c, "جابه‌جایی")} ${L.tr(c, label(key))}"
                    // The block key travels as the drag's local state, which the drop listener
                    // reads back.
                    handle.setOnLongClickListener { v ->
                        v.startDragAndDrop(
                            ClipData.newPlainText("mivavia-order", key),
                            View.DragShadowBuilder(v),
                            key,
                            0
                        )
                    }
                    addView(
                        handle,
                        LinearLayout.LayoutParams(Ui.dp(c, 48), Ui.dp(c, 52))
                    )
                    val text = Ui.text(c, label(key), 14f, Ui.ink, true)
                    text.setPadding(Ui.dp(c, 8), 0, Ui.dp(c, 8), 0)
                    addView(text, LinearLayout.LayoutParams(0, -2, 1f))
                    for ((arrow, delta, desc) in listOf(
                        Triple("↑", -1, "بالاتر"),
                        Triple("↓", 1, "پایین‌تر")
                    )) {
                        addView(
                            Ui.button(c, arrow, Ui.sky) { move(i, i + delta) }.apply {
                                // This disables "up" on the first row and "down" on the last.
                                isEnabled = i + delta in order.indices
                                contentDescription = L.tr(c, desc)
                            },
                            LinearLayout.LayoutParams(Ui.dp(c, 48), Ui.dp(c, 52))
                        )
                    }
                    // Dropping a dragged handle on this row moves that block to this row's position.
                    setOnDragListener { v, e ->
                        when (e.action) {
                            // Returning true only for drags whose key is in this order means only
                            // those drags keep sending events to the row.
                            DragEvent.ACTION_DRAG_STARTED -> e.localState is String && e.localState in order
                            DragEvent.ACTION_DRAG_ENTERED -> {
                                v.alpha = 0.65f; true
                            }

                            DragEvent.ACTION_DRAG_EXITED,
                            DragEvent.ACTION_DRAG_ENDED -> {
                                v.alpha = 1f; true
                            }

                            DragEvent.ACTION_DROP -> {
                                v.alpha = 1f
                                // A non-String local state becomes null, whose indexOf is -1, so
                                // the move is rejected.
                                move(order.indexOf(e.localState as? String), order.indexOf(key))
                                true
                            }

                            else -> true
                        }
                    }
                }
                Ui.add(list, row, bottom = 8)
            }
        }
        draw()
        // The positive button hands save a snapshot of the edited order; the negative button just
        // closes the dialog.
        GlassDialog(c)
            .setTitle("جابجایی بلوک‌ها")
            .setView(ScrollView(c).apply { addView(box) })
            .setPositiveButton("ذخیره") { _, _ -> save(order.toList()) }
            .setNegativeButton("انصراف", null).show()
    }
}
