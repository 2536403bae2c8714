/*
 * Builds the home screen's quick-access tile grid and keeps the user's tile order as a
 * comma-separated key list under "home.tiles" in Store prefs. read runs one-time migrations on
 * that list, keeps only keys found in defaults, and falls back to defaults when nothing is saved.
 * assign, drag-and-drop and removal all rewrite the same preference and then call the changed
 * callback so the caller can rebuild the grid. label and icon turn a key into display text and an
 * icon name, open routes a tapped key to its screen, and view lays out the grid and wires each
 * tile's tap, long-press and drag handlers.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View

/** Home workspace tiles: choose, reorder by drag, long-press to manage. */
object HomeTiles {
    /**
     * The fixed keys plus one "entry.<category>" key per DayEntries category, with duplicates
     * removed by distinct. read, assign and the drag handler accept only keys in this list, so a
     * key missing here is dropped from saved layouts.
     */
    val defaults = (("leitner,reminder-texts,reader,salams,news,dues,notes,weather,dhikr,convert,prayers,lunar,settings,entry.note,entry.shopping,reminders,qibla,place,azan,widgets,themes,prayer-guide")
        .split(',') + DayEntries.categories.map { "entry.$it" }).distinct()

    /**
     * Keys starting with "entry." go to DayEntries with the prefix removed, and unmatched keys
     * fall through to Navigation.label. "travel" has a label but is not in defaults, so read never
     * returns it.
     */
    fun label(k: String) = if (k.startsWith("entry.")) DayEntries.label(k.removePrefix("entry.")) else when (k) {
        "lunar" -> "اصلاح قمری"; "weather" -> "آب\u200cوهوا"; "convert" -> "تبدیل تاریخ"
        "notes" -> "یادداشت\u200cها"; "reminders" -> "یادآورها"; "dues" -> "خمس و زکات"; "salams" -> "سلام بعد از نماز"
        "reader" -> "دعاها و قرآن"; "leitner" -> "جعبه\u0654 لایتنر"; "reminder-texts" -> "متن\u200cهای یادآوری"
        "prayers" -> "نمازهای من"; "azan" -> "امکانات اذان"; "place" -> "شهر و روستا"; "themes" -> "تم برنامه"; "news" -> "خبرها"
        "travel" -> "وطن و سفر"; "prayer-guide" -> "نمازها"; "dhikr" -> "ذکرشمار"
        else -> Navigation.label(k)
    }

    /**
     * Unmatched keys return themselves as the icon name, so "weather" asks Ui.icon for "weather".
     */
    fun icon(k: String) = if (k.startsWith("entry.")) DayEntries.icon(k.removePrefix("entry.")) else when (k) {
        "lunar" -> "calendar"; "salams" -> "prayer"; "reminders", "times" -> "timer"; "dues" -> "wallet"; "qibla" -> "qibla"
        "settings" -> "settings"; "place" -> "qibla"; "reader" -> "book"; "leitner" -> "book"; "reminder-texts" -> "notes"
        "prayers", "azan" -> "prayer"; "prayer-guide" -> "prayer"; "themes" -> "settings"
        else -> k
    }

    fun open(activity: Activity, key: String) {
        // Entry keys open that category's entry for today's date from CalendarData.
        if (key.startsWith("entry.")) return DayEntries.open(activity, key.removePrefix("entry."), CalendarData(activity).today())
        when {
            key == "leitner" -> activity.startActivity(Intent(activity, LeitnerActivity::class.java))
            key == "reminder-texts" -> activity.startActivity(Intent(activity, ReminderTextsActivity::class.java))
            key == "dues" -> activity.startActivity(Intent(activity, DuesActivity::class.java))
            key == "reader" -> ReadingCatalog.open(activity)
            key == "salams" -> activity.startActivity(Intent(activity, ZiyaratActivity::class.java))
            key == "prayer-guide" -> activity.startActivity(Intent(activity, ReaderActivity::class.java).putExtra("category", "prayer"))
            key == "lunar" -> activity.startActivity(Intent(activity, AppearanceActivity::class.java).putExtra("lunarOnly", true))
            key == "place" -> activity.startActivity(Intent(activity, PlaceSearchActivity::class.java))
            key == "azan" -> activity.startActivity(Intent(activity, AzanSettingsActivity::class.java))
            key == "themes" -> Themes.picker(activity)
            // CLEAR_TOP with SINGLE_TOP reuses an existing CalendarActivity in the task instead of
            // stacking a new one.
            key == "reminders" -> activity.startActivity(Intent(activity, CalendarActivity::class.java).putExtra("reminders", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            // Checked after the explicit keys above, so those win even if Navigation also lists
            // them. Any other key goes to ToolsActivity as the "tool" extra.
            key in Navigation.defaults -> Navigation.open(activity, key)
            else -> activity.startActivity(Intent(activity, ToolsActivity::class.java).putExtra("tool", key))
        }
    }

    fun read(context: Context): List<String> {
        val prefs = Store(context).prefs
        // Each migration runs once behind its own flag, in this order, and sets the flag even when
        // no layout is saved, so fresh installs keep defaults. commit writes synchronously, so the
        // next block reads the updated string.
        if (!prefs.getBoolean("home.leitner.migrated", false)) {
            val current = prefs.getString("home.tiles", null)
            prefs.edit().putBoolean("home.leitner.migrated", true).apply {
                // Moves both keys to the front, e.g. "notes,leitner" becomes
                // "leitner,reminder-texts,notes".
                if (current != null) putString("home.tiles", (listOf("leitner", "reminder-texts") + current.split(',').filter { it !in listOf("leitner", "reminder-texts") }).joinToString(","))
            }.commit()
        }
        if (!prefs.getBoolean("home.dues.migrated", false)) {
            val current = prefs.getString("home.tiles", null)
            prefs.edit().putBoolean("home.dues.migrated", true).apply {
                // Prepends without removing an existing "dues"; the distinct call on return drops
                // the duplicate.
                if (current != null) putString("home.tiles", "dues,$current")
            }.commit()
        }
        if (!prefs.getBoolean("home.reader.migrated", false)) {
            val current = prefs.getString("home.tiles", null)
            prefs.edit().putBoolean("home.reader.migrated", true).apply {
                // Besides moving "reader" first, this drops any saved key no longer in defaults.
                if (current != null) putString("home.tiles", (listOf("reader") + current.split(',').filter { it in defaults && it != "reader" }).joinToString(","))
            }.commit()
        }
        if (!prefs.getBoolean("home.salams.migrated", false)) {
            val current = prefs.getString("home.tiles", null)
            prefs.edit().putBoolean("home.salams.migrated", true).apply {
                if (current != null) putString("home.tiles", (listOf("salams") + current.split(',').filter { it in defaults && it != "salams" }).joinToString(","))
            }.commit()
        }
        // A saved empty string splits to one blank key, which the filter removes, so the grid
        // starts empty rather than falling back to defaults.
        return prefs.getString("home.tiles", null)?.split(',')?.filter { it in defaults }?.distinct() ?: defaults
    }
    fun config(activity: Activity, changed: () -> Unit) = activity.startActivity(Intent(activity, HomeLayoutActivity::class.java))
    fun assign(context: Context, index: Int, key: String) {
        // 0..15 covers the largest 16-tile grid. Anything out of range or an unknown key throws
        // IllegalArgumentException.
        require(index in 0..15 && key in defaults)
        val list = read(context).toMutableList(); val old = list.indexOf(key)
        if (index < list.size) {
            // Swaps when the key is already placed: [a,b,c] with assign(0, c) puts a in slot 2 and
            // c in slot 0, giving [c,b,a].
            val previous = list[index]
            if (old >= 0) list[old] = previous; list[index] = key
        } else {
            // An index past the end moves the key to the end rather than to that index, e.g. [a,b]
            // with assign(5, a) gives [b,a].
            if (old >= 0) list.removeAt(old)
            list.add(key)
        }
        Store(context).prefs.edit().putString("home.tiles", list.distinct().joinToString(",")).commit()
    }
    /**
     * Items follow defaults order, so which indexes straight back into defaults.
     */
    private fun choose(activity: Activity, index: Int, changed: () -> Unit) =
        GlassDialog(activity).setTitle("انتخاب ابزار").setItems(defaults.map { L.tr(activity, label(it)) }.toTypedArray()) { _, which ->
                assign(activity, index, defaults[which]); changed()
            }.setNegativeButton("انصراف", null).show()

    /** Fixed draggable tiles plus customization. */
    fun view(activity: Activity, changed: () -> Unit): View {
        val root = Ui.column(activity); root.tag = "home-tiles"
        val prefs = Store(activity).prefs
        val requested = prefs.getInt("home.count", 16)
        // Unsupported counts fall back to 16. Sixteen tiles use 4 columns and the others use 3, so
        // 6, 9 and 12 give 2, 3 and 4 rows.
        val count = if (requested in listOf(6, 9, 12, 16)) requested else 16
        val columns = if (count == 16) 4 else 3
        Ui.add(root, DesignV5.section(activity, "دسترسی سریع", "ویرایش") { config(activity, changed) }, bottom = 0)
        // The list can be shorter than count, and getOrNull then yields null keys that render as
        // add tiles.
        val items = read(activity).take(count)
        val rows = (count / columns)
        // Column width in dp is screen dp minus 44, divided by columns, with a minimum of 68: a
        // 411 dp screen with 4 columns gives 91.
        val width = ((activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 44) / columns).toInt().coerceAtLeast(68)
        for (row in 0 until rows) {
            val line = android.widget.LinearLayout(activity).apply { orientation = android.widget.LinearLayout.HORIZONTAL; layoutDirection = L.direction(activity) }
            for (column in 0 until columns) {
                val index = row * columns + column; val key = items.getOrNull(index)
                val tile = Ui.column(activity, 4); tile.gravity = Gravity.CENTER
                // Background tone and icon colour change per row and repeat every four rows.
                val tone = DesignV5.pastels[index / columns % 4]
                tile.background = Ui.surface(activity, tone, 14); tile.isFocusable = true
                tile.contentDescription = L.tr(activity, key?.let(::label) ?: "افزودن ابزار"); tile.tag = "home-tile-$index"
                tile.addView(Ui.icon(activity, key?.let(::icon) ?: "widgets", DesignV5.colors[index / columns % 4]).apply { background = Ui.shape(Ui.tone(tone), Ui.dp(activity, 10)); setPadding(Ui.dp(activity,7),Ui.dp(activity,7),Ui.dp(activity,7),Ui.dp(activity,7)) }, android.widget.LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36)))
                val text = Ui.text(activity, key?.let(::label) ?: "\uff0b", 10.5f, Ui.ink, true).apply { gravity = Gravity.CENTER; maxLines = 2; setLineSpacing(0f, 1.05f) }
                tile.addView(text, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(activity, 6) })
                // Tapping an empty slot opens the chooser for that index, and assign then appends
                // the key because the index lies past the list.
                tile.setOnClickListener { if (key == null) choose(activity, index, changed) else open(activity, key) }
                tile.setOnLongClickListener {
                    if (key == null) choose(activity, index, changed) else {
                        L.toast(activity, "برای جابه\u200cجایی بکشید؛ برای حذف روی کاشی بزنید.", 0)
                        // Replaces the tap action, so until the grid is rebuilt, later taps on
                        // this tile open the manage dialog instead of the tool.
                        tile.setOnClickListener {
                            // Option 0 removes the key and saves, option 1 opens the layout
                            // screen, and option 2 opens the chooser to replace this slot.
                            GlassDialog(activity).setTitle(label(key))
                                .setItems(arrayOf(L.tr(activity,"حذف از خانه"),L.tr(activity,"چیدمان خانه"),L.tr(activity,"تغییر این کاشی"))) { _, which ->
                                    when(which){0->{prefs.edit().putString("home.tiles",read(activity).filter{it!=key}.joinToString(",")).commit();changed()};1->config(activity,changed);else->choose(activity,index,changed)}
                                }.show()
                        }
                        // The key travels as localState, which the drop handler reads back.
                        tile.startDragAndDrop(android.content.ClipData.newPlainText("asa-tile", key), View.DragShadowBuilder(tile), key, 0)
                    }
                    true
                }
                // Only drags carrying a default key are accepted. On drop, the target index is
                // read before the moved key is removed: dragging a onto c in [a,b,c,d] gives
                // [b,c,a,d], and d onto b gives [a,d,b,c]. Empty tiles ignore drops.
                tile.setOnDragListener { target, event -> when (event.action) { android.view.DragEvent.ACTION_DRAG_STARTED -> event.localState is String && event.localState in defaults; android.view.DragEvent.ACTION_DRAG_ENTERED -> { target.alpha = .55f; true }; android.view.DragEvent.ACTION_DRAG_EXITED, android.view.DragEvent.ACTION_DRAG_ENDED -> { target.alpha = 1f; true }; android.view.DragEvent.ACTION_DROP -> { target.alpha = 1f; val moved = event.localState as? String; val list = read(activity).toMutableList(); if (moved != null && key != null && moved in list && key in list && moved != key) { list.add(list.indexOf(key), list.removeAt(list.indexOf(moved))); prefs.edit().putString("home.tiles", list.joinToString(",")).commit(); changed() }; true }; else -> true } }
                // Width 0 with weight 1 splits each row evenly, and the height is the computed
                // width but at least 92 dp.
                tile.layoutParams = android.widget.LinearLayout.LayoutParams(0, Ui.dp(activity, kotlin.math.max(92, width)), 1f).apply { setMargins(Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3)) }
                line.addView(tile)
            }
            Ui.add(root, line, bottom = 0)
        }
        return root
    }
}
