/*
 * Edits a configurable home-screen widget whose layout is a list of rows, each holding one to five
 * cells that name a content module or a saved note. The layout lives in one JSONObject, loaded in
 * onCreate and changed in memory by the row, column, cell and theme controls. Every layout edit
 * goes through changeRows, which writes the rows into that object and rebuilds the whole screen
 * with render. render also draws a live preview by applying the widget's RemoteViews into a
 * FrameLayout. persist writes the JSON to preferences and, for a placed widget, asks for an
 * update.
 */
package ir.mivavia.silent

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

open class CustomWidgetActivity : LocalActivity() {
    /**
     * -1 means no placed widget: the screen edits the shared template, and saving offers to pin a
     * new widget.
     */
    private var widget = -1
    private lateinit var config: JSONObject
    private lateinit var body: LinearLayout
    private lateinit var preview: FrameLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Starts cancelled so that backing out leaves the host without a confirmed widget; only
        // the save button sets RESULT_OK.
        setResult(RESULT_CANCELED)
        widget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // A rejected id closes the screen before config is set, so render never runs.
        if (widget >= 0 && !CustomWidgets.valid(this, widget)) { finish(); return }
        // Saved state wins, so unsaved edits survive recreation; a "module" extra seeds a fresh
        // layout, otherwise the template stored under -1 is read.
        config = state?.getString("config")?.let(::JSONObject) ?: when {
            widget >= 0 -> CustomWidgets.read(this, widget)
            else -> intent.getStringExtra("module")?.let { CustomWidgets.initial(it) } ?: CustomWidgets.read(this, -1)
        }
        render()
    }

    override fun onResume() {
        // The guard covers the early finish in onCreate; refreshing here shows changes made in
        // screens launched from this one.
        super.onResume(); if (::preview.isInitialized) refreshPreview()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("config", config.toString()); super.onSaveInstanceState(out)
    }

    private fun persist() {
        // commit writes synchronously and returns false on failure, which raises an
        // IllegalStateException instead of silently losing the layout.
        if (!Store(this).prefs.edit().putString(if (widget >= 0) "custom.$widget" else "custom.template", config.toString()).commit()) error("Check failed.")
        if (widget >= 0) CustomWidgets.update(this, widget)
    }

    private fun refreshPreview() {
        preview.removeAllViews()
        // Height in dp is 40 plus 76 per row, so three rows give 268; the same value sizes the
        // preview and is passed to render.
        val height = 40 + CustomWidgets.rows(config) * 76
        preview.layoutParams?.let { it.height = Ui.dp(this, height); preview.layoutParams = it }
        try {
            // Screen width in dp minus 32, e.g. 1080 px at density 3 gives 360 - 32 = 328.
            val width = ((resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() - 32)
            val applied = CustomWidgets.render(this, widget, config, width, height).apply(this, preview)
            disable(applied); preview.addView(applied, FrameLayout.LayoutParams(-1, -1))
        } catch (error: Exception) {
            Diagnostics.record(this, "پیش‌نمایش ویجت اختصاصی", error)
            preview.addView(Ui.text(this, "پیش‌نمایش در دسترس نیست"))
        }
    }

    // Keeps the preview passive so taps do not trigger the widget's own actions.
    private fun disable(view: View) {
        view.isClickable = false; view.isFocusable = false
        // Recurses into every child so nested buttons are made passive too.
        if (view is ViewGroup) for (index in 0 until view.childCount) disable(view.getChildAt(index))
    }

    internal fun changeRows(rows: List<List<String>>) {
        // Timer cells present now but missing from the proposed rows.
        val removed = CustomWidgets.selected(config).filter { it.startsWith("timer") && it !in rows.flatten() }
        // If any removed timer slot still has a running countdown, the change is refused and
        // config is left untouched; "timer2" maps to slot 2.
        if (removed.any { CountdownEngine(this).current(widget, it.removePrefix("timer").toInt()) != null }) {
            L.toast(this, "ابتدا تایمر این خانه را متوقف کنید")
            return
        }
        // Only the in-memory config changes; nothing reaches preferences until persist runs.
        CustomWidgets.writeRows(config, rows); render()
    }

    /**
     * Rebuilds the whole hierarchy each time, so every listener below acts on the rows snapshot
     * taken in this pass.
     */
    private fun render() {
        val root = Ui.column(this)
        body = Ui.column(this, 16)
        root.addView(ScrollView(this).apply { addView(body) })
        Ui.shell(this, root)
        Ui.add(body, DesignV5.header(this, "ویجت اختصاصی"), gap = 0)
        preview = FrameLayout(this).apply { tag = "custom-widget-preview" }
        Ui.add(body, preview, 210)
        Ui.add(body, Ui.text(this, "پیش‌نمایش ویجت • هر ردیف ستون‌های جداگانه دارد. برای تغییر محتوا روی خانهٔ زیر بزنید.", 13f, Ui.muted))

        val rows = CustomWidgets.rowItems(config)
        rows.forEachIndexed { row, items ->
            val area = Ui.card(this, Ui.sky).apply { tag = "custom-editor-row-$row" }
            Ui.add(area, Ui.text(this, "${L.tr(this, "ردیف")} ${L.num(this, row + 1)}", 16f, Ui.accent, true), gap = 0)
            val rowActions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            fun action(label: String, enabled: Boolean, run: () -> Unit) {
                val button = Ui.button(this, label, Ui.sky, run).apply { isEnabled = enabled }
                rowActions.addView(button, LinearLayout.LayoutParams(0, -2, 1f))
            }
            fun move(to: Int) {
                // With rows [A,B,C] and row 2 moving to 1, removeAt gives C and [A,B], then add(1,
                // C) yields [A,C,B].
                val next = rows.toMutableList(); next.add(to, next.removeAt(row)); changeRows(next)
            }
            action("↑", row > 0) { move(row - 1) }
            action("↓", row < rows.lastIndex) { move(row + 1) }
            // Enabled only with more than one row, so this button never leaves the layout empty.
            action("حذف", rows.size > 1) { changeRows(rows.filterIndexed { index, _ -> index != row }) }
            Ui.add(area, rowActions)

            val count = Ui.selector(this, (1..5).map { "${L.tr(this, "ستون")} ${L.num(this, it)}" })
            // The selection index is the column count minus one.
            count.setSelection(items.size - 1); count.tag = "custom-columns-$row"
            Ui.add(area, count)
            // Tracks the current choice so the listener's initial callback for the preset position
            // does not trigger a rebuild.
            var previous = items.size - 1
            count.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, selected: View?, position: Int, id: Long) {
                    // Existing cells are kept by position and new ones filled with "dates":
                    // ["news","notes"] set to four columns becomes
                    // ["news","notes","dates","dates"]; shrinking truncates.
                    if (position != previous) { previous = position; changeRows(rows.mapIndexed { index, old -> if (index == row) List(position + 1) { old.getOrElse(it) { "dates" } } else old }) }
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
            val cells = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = L.direction(context) }
            items.forEachIndexed { column, item ->
                cells.addView(Ui.button(this, CustomWidgets.label(item), Ui.accents[column % 4]) {
                    val savedNotes = Notes.read(this)
                    // values and labels are parallel, modules first and then one "note:<id>" per
                    // saved note, so the dialog index picks from both.
                    val values = CustomWidgets.modules + savedNotes.map { "note:${it.getString("id")}" }
                    val labels = CustomWidgets.modules.map { L.tr(this, CustomWidgets.label(it)) } +
                        savedNotes.map { it.optString("title") }
                    GlassDialog(this).setTitle("محتوای خانه").setItems(labels.toTypedArray()) { _, which ->
                        changeRows(rows.mapIndexed { index, old -> if (index == row) old.mapIndexed { position, value -> if (position == column) values[which] else value } else old })
                    }.show()
                }.apply { textSize = 12f; minWidth = 0; minimumWidth = 0; tag = "custom-cell-$row-$column"; setPadding(2, 4, 2, 4) },
                    LinearLayout.LayoutParams(0, Ui.dp(this, 64), 1f).apply { setMargins(2, 2, 2, 2) })
            }
            Ui.add(area, cells)
            Ui.add(body, area)
        }
        Ui.add(body, Ui.button(this, "＋ افزودن ردیف", Ui.mint) {
            // New rows start with one "dates" cell, up to CustomWidgets.MAX_ROWS rows.
            if (rows.size < CustomWidgets.MAX_ROWS) changeRows(rows + listOf(listOf("dates")))
            else L.toast(this, "برای خوانایی و محدودیت حافظه، هر ویجت حداکثر ۶۴ ردیف دارد")
        }.apply { tag = "custom-add-row" })
        val selected = CustomWidgets.selected(config)
        if (selected.any { it.startsWith("timer") }) Ui.add(body, Ui.button(this, "ویرایش تایمرهای انتخاب‌شده", Ui.sky) {
            // Saving first lets the countdown screen see the current layout; it receives each
            // distinct timer slot number once.
            persist()
            startActivity(Intent(this, CountdownConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("embedded", true).putExtra("slots", selected.filter { it.startsWith("timer") }.map { it.removePrefix("timer").toInt() }.distinct().toIntArray()))
        })
        if (selected.any { it.startsWith("silent") }) Ui.add(body, Ui.button(this, "ویرایش زمان‌های سایلنت", Ui.sky) { persist(); startActivity(Intent(this, MainActivity::class.java).putExtra("page", 1)) })
        if ("news" in selected) Ui.add(body, Ui.button(this, "منابع خبر و دریافت خبرها", Ui.sky) { startActivity(Intent(this, ToolsActivity::class.java).putExtra("tool", "news")) })
        if (selected.any { it == "notes" || it.startsWith("note:") }) Ui.add(body, Ui.button(this, "یادداشت‌ها و خرید", Ui.sky) { startActivity(Intent(this, ToolsActivity::class.java).putExtra("tool", "notes")) })
        if ("reminder" in selected) Ui.add(body, Ui.button(this, "یادآورها", Ui.sky) { startActivity(Intent(this, CalendarActivity::class.java).putExtra("reminders", true)) })
        Ui.add(body, Ui.text(this, "رنگ ویجت", 14f))
        // The stored index is clamped to 0..3; a theme change only refreshes the preview, with no
        // full rebuild.
        val theme = Ui.selector(this, Widgets.themes); theme.setSelection(config.optInt("theme", 0).coerceIn(0, 3))
        Ui.add(body, theme); theme.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, selected: View?, position: Int, id: Long) { config.put("theme", position); refreshPreview() }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        Ui.add(body, Ui.text(this, "برای دیدن ردیف‌های بیشتر، ارتفاع ویجت را در صفحهٔ اصلی افزایش دهید. شمارهٔ یکسان تایمر یا سایلنت، همان زمان مشترک را کنترل می‌کند.", 12f, Ui.muted))
        Ui.add(body, Ui.button(this, if (widget >= 0) "ذخیرهٔ ویجت" else "ذخیره و افزودن به صفحهٔ اصلی") {
            // A placed widget saves, returns RESULT_OK with its id and closes; the template path
            // saves and then asks the launcher to pin the CustomWidget provider, or shows a toast
            // with manual steps when pinning is unsupported.
            persist(); if (widget >= 0) { setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); finish() }
            else {
                val manager = AppWidgetManager.getInstance(this)
                if (manager.isRequestPinAppWidgetSupported) manager.requestPinAppWidget(ComponentName(this, CustomWidget::class.java), null, null)
                else L.toast(this, "روی صفحهٔ اصلی نگه دارید و ویجت اختصاصی آسا را اضافه کنید")
            }
        }.apply { tag = "custom-save" })
        // Drawn last, once the preview container has been added to the body.
        refreshPreview()
    }
}
