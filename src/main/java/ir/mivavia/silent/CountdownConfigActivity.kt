/*
 * Lets the user set up and run a small set of countdown timers, either for one home-screen widget,
 * for the embedded in-app editor, or for a launch without a widget id. onCreate resolves the
 * widget id, rejects invalid ones and initializes the engine, then render rebuilds the whole
 * screen from CountdownEngine state and shared preferences. The tick runnable refreshes the clock
 * views that render registered in clocks once a second; onResume starts it and onPause stops it.
 * Dialogs write settings, refresh the widget and call render again.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

class CountdownConfigActivity : LocalActivity() {
    /**
     * Holds -1 for the embedded editor, CountdownEngine.APP_ID when there is no widget id, and
     * otherwise a real widget id.
     */
    var widget = -1
    private lateinit var body: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps slot index to the clock text on screen. render clears and refills it, so tick only
     * touches views that are currently shown.
     */
    private val clocks = linkedMapOf<Int, TextView>()
    /**
     * For each slot, an idle slot shows its configured length (25 minutes gives 1_500_000 ms). A
     * run in state "due" shows a fixed message, and any other run shows the engine's remaining
     * time. The runnable then reposts itself every 1000 ms.
     */
    private val tick = object : Runnable {
        override fun run() {
            val e = CountdownEngine(this@CountdownConfigActivity)
            clocks.forEach { (idx, view) ->
                val run = e.current(widget, idx)
                view.text =
                    if (run == null)
                        Presentation.digits(Core.clock(e.config(widget, idx).minutes * 60_000L), "fa")
                    else if (run.state == "due") "زمان تمام شد"
                    else Presentation.digits(Core.clock(e.remaining(run)), "fa")
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The result starts as canceled, so backing out or the early finish below reports a
        // cancel. Only the save button switches it to RESULT_OK.
        setResult(RESULT_CANCELED)
        // -1 marks the embedded editor, -20 a launch without a widget id
        widget = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            if (intent.getBooleanExtra("embedded", false)) -1 else CountdownEngine.APP_ID
        )
        // finish() returns Unit, so this return ends onCreate before render for an invalid widget
        // id.
        if (widget != -1 && !CountdownWidget.valid(this, widget)) return finish()
        if (widget != -1) CountdownEngine(this).initialize(widget)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Skips recovery and ticking when onCreate has already called finish.
        if (!isFinishing) {
            // Recovery runs before render so the cards reflect the recovered timer state.
            CountdownEngine(this).recover()
            render()
            // Removing the callback before posting keeps a single tick chain even if onResume
            // repeats.
            handler.removeCallbacks(tick); handler.post(tick)
        }
    }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }

    /**
     * Any exception from starting the intent becomes a toast instead of a crash.
     */
    private fun external(i: Intent) { try { startActivity(i) } catch (exception: Exception) { L.toast(this, "این صفحه در گوشی در دسترس نیست") } }

    /**
     * Each call builds a fresh root and hands it to Ui.shell, replacing the previous screen and
     * the body reference.
     */
    fun render() {
        val root = Ui.column(this)
        body = Ui.column(this, 18)
        val scroll = ScrollView(this).also { it.addView(body) }
        root.addView(scroll); Ui.shell(this, root)
        val e = CountdownEngine(this); val p = Store(this).prefs
        // Selects the preference prefix. Embedded and APP_ID share the template keys, while widget
        // 7 uses "countdown.7".
        val base = if (widget == -1 || widget == CountdownEngine.APP_ID)
        "countdown.template" else "countdown.$widget"
        clocks.clear()
        Ui.add(body, DesignV5.header(this, "تایمرهای من"), top = 0)
        // The permissions entry appears when either the exact-alarm check or the engine's own
        // check fails, and it opens MainActivity on page 4.
        if (!CombinedContent.exact(this) || !e.allowed()) {
            Ui.add(
                body,
                DesignV5.menu(this, "دسترسی‌های تایمر", "برای اجرای سر وقت، اعلان و هشدار دقیق را فعال کنید", "bell", 3) { startActivity(Intent(this, MainActivity::class.java).putExtra("page", 4)) }
            )
        }
        // The count chooser is hidden in embedded mode.
        if (!intent.getBooleanExtra("embedded", false)) Ui.add(body, Ui.button(this, L.tr(this, "تعداد زمان‌ها") + ": " + L.num(this, e.count(widget)), Ui.lavender) {
            GlassDialog(this).setTitle("تعداد زمان‌ها").setItems(arrayOf(L.num(this, 4), L.num(this, 5))) { _, w ->
            val newCount = w + 4
            // Going down to 4 would hide slot index 4, so this is refused while that slot has a
            // current run.
            if (newCount == 4 && widget != -1 && e.current(widget, 4) != null)
                L.toast(this, "ابتدا تایمر پنجم را متوقف کنید")
            else {
                // commit() writes synchronously, so the widget update and render read the new
                // count.
                p.edit().putInt("$base.count", newCount).commit()
                CountdownWidget.update(this, widget); render()
            }
        }.show() })

        // An optional slot list restricts which cards appear. Values outside 0..4 are dropped and
        // duplicates are removed in order, so [3,3,9,1] becomes [3,1]. Without the list, every
        // index below the count is shown.
        val idxs = intent.getIntArrayExtra("slots")
            ?.filter { it in 0..4 }
            ?.distinct()
            ?: (0 until e.count(widget)).toList()
        // Cards are laid out two per row.
        idxs.chunked(2).forEach { pair ->
            val grid = DesignV5.row(this)
            for (i in pair.indices) {
                val idx = pair[i]; val cfg = e.config(widget, idx); val run = e.current(widget, idx)
                val card = Ui.card(this, if (run != null) Ui.mint else Ui.sky)
                Ui.add(card, Ui.icon(this, listOf("book","timer","shopping","timer","moon")[idx % 5], if (run != null) DesignV5.colors[1] else Ui.accent), 34, 0)
                // A blank title falls back to a numbered label based on idx + 1.
                Ui.add(card, Ui.text(this, cfg.title.ifBlank { "تایمر ${L.num(this, idx + 1)}" }, 15f, Ui.ink, true).apply { maxLines = 2; gravity = Gravity.CENTER }, top = 8)
                // Forced LTR keeps the clock digits in order inside a right-to-left layout.
                val clock = Ui.text(this, Presentation.digits(Core.clock(if (run != null) e.remaining(run) else cfg.minutes * 60_000L), "fa"), 20f, Ui.ink, true).apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR }
                clocks[idx] = clock
                Ui.add(card, clock, top = 8)
                val actions = DesignV5.row(this)
                val playPause = Ui.button(this, if (run == null) "▶" else "■", if (run == null) Ui.lavender else Ui.accent) {
                    // render runs only if start or stop succeeds. Stop needs the run's token, and
                    // a failure shows its message or a fallback toast.
                    runCatching { if (run == null) e.start(widget, idx) else e.stop(widget, idx, run.token); render() }.onFailure { L.toast(this, it.message ?: "شروع تایمر انجام نشد") }
                }.apply { contentDescription = if (run == null) "شروع تایمر" else "توقف تایمر"; tag = "timer-start-$idx" }
                actions.addView(playPause, LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1f))
                actions.addView(DesignV5.iconButton(this, "edit", "ویرایش تایمر") { edit(idx, cfg) })
                Ui.add(card, actions, top = 8)
                grid.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i > 0) marginStart = Ui.dp(this@CountdownConfigActivity, 8)
                })
            }
            // A weighted spacer keeps a lone last card at half width.
            if (pair.size == 1) grid.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            Ui.add(body, grid)
        }
        // The theme button is hidden for widget type 5 and in embedded mode. The chosen list
        // position is stored as the theme.
        if (Widgets.type(this, widget) != 5 && !intent.getBooleanExtra("embedded", false)) Ui.add(
            body,
            Ui.button(this, "رنگ ویجت", Ui.mint) {
                GlassDialog(this).setTitle("رنگ ویجت").setItems(Widgets.themes.map { L.tr(this, it) }.toTypedArray()) { _, w ->
                    p.edit().putInt("$base.theme", w).commit(); CountdownWidget.update(this, widget); render()
                }.show()
            }
        )
        Ui.add(
            body,
            Ui.button(
                this,
                if (widget != -1 && widget != CountdownEngine.APP_ID || intent.getBooleanExtra("embedded", false)) "ذخیرهٔ ویجت" else "افزودن به صفحهٔ اصلی"
            ) {
                // Clears any stored error for this widget id before saving.
                p.edit().remove("countdown.$widget.error").commit()
                // && binds tighter than ||, so this reads as a real widget id, or embedded mode.
                if (widget != -1 && widget != CountdownEngine.APP_ID || intent.getBooleanExtra("embedded", false)) {
                    CountdownWidget.update(this, widget)
                    setResult(RESULT_OK, Intent().putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, widget
                    )); finish()
                } else {
                    val manager = AppWidgetManager.getInstance(this)
                    if (manager.isRequestPinAppWidgetSupported)
                        // Asks the launcher to pin a new widget where supported. Otherwise a toast
                        // tells the user how to add it by hand.
                        manager.requestPinAppWidget(
                            ComponentName(this, CountdownWidget::class.java), null, null
                        )
                    else L.toast(
                        this,
                        "روی صفحهٔ اصلی نگه دارید و ویجت تایمر آسا را اضافه کنید"
                    )
                }
            }
        )
    }

    /**
     * Edits one slot in a dialog. Changes only take effect after the Save button passes
     * validation.
     */
    private fun edit(idx: Int, old: CountdownSlot) {
        val content = Ui.column(this, 16)
        var selected = old.minutes
        val title = EditText(this).apply {
            tag = "user-content"
            hint = L.tr(context, "متن یادآوری را وارد کنید"); setText(old.title); minLines = 2; maxLines = 5
            filters = arrayOf(InputFilter.LengthFilter(2_000)); Ui.input(this)
        }
        Ui.add(content, title)
        // lateinit lets the click lambda update the button's own caption.
        lateinit var timeButton: Button
        timeButton = Ui.button(this, editCaption(selected), Ui.sky) {
            // Minutes are split for the picker and recombined afterwards, so 95 becomes 1 h 35 m
            // and then 95 again.
            WheelTimePicker.show(this, selected / 60, selected % 60, true) { hours, minutes ->
                selected = hours * 60 + minutes
                timeButton.text = editCaption(selected)
            }
        }
        Ui.add(content, timeButton)
        val showText = Ui.toggle(
            this,
            "نمایش متن یادآوری روی صفحه",
            old.showText
        )
        val screen = Ui.toggle(
            this,
            "نمایش هشدار روی صفحهٔ قفل",
            old.screen
        )
        val repeat = Ui.toggle(
            this,
            "تکرار خودکار با همین فاصله",
            old.repeat
        )
        Ui.add(content, showText); Ui.add(content, screen); Ui.add(content, repeat)
        Ui.add(content, Ui.notice(this, "با خاموش‌کردن نمایش متن، فقط پایان تایمر اعلام می‌شود. در تکرار خودکار، تعویق ساعت اصلی نوبت بعد را تغییر نمی‌دهد.", Ui.sky))
        Ui.add(content, Ui.text(this, "ویرایش زمان و متن، از شروع بعدی تایمر اعمال می‌شود.", 12f, Ui.muted))
        // The positive button gets a null listener here and is rewired on show, so a failed
        // validation keeps the dialog open.
        val dialog = GlassDialog(this).setTitle(L.tr(this, "تایمر") + " " + L.num(this, idx + 1)).setView(ScrollView(this).apply { addView(content) }).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A blank reminder text blocks saving and marks the field with an error.
                if (title.text.isNullOrBlank()) {
                    title.error = L.tr(this, "متن یادآوری را وارد کنید")
                    return@setOnClickListener
                }
                // The trimmed title and the three toggle states are saved together with the chosen
                // minutes.
                CountdownEngine(this).saveConfig(
                    widget, idx, CountdownSlot(
                        selected, title.text.toString().trim(),
                        showText.isChecked, screen.isChecked, repeat.isChecked
                    )
                )
                Store(this).clearTap()
                CountdownWidget.update(this, widget); dialog.dismiss(); render()
            }
        }; dialog.show()
    }

    /**
     * For 95 minutes this gives hours 1 and minutes "35". Minutes are zero-padded under Locale.US
     * before being converted to the digits of L.code.
     */
    private fun editCaption(minutes: Int) = "${L.tr(this, "مدت")} • ${L.num(this, minutes / 60)}:${Presentation.digits("%02d".format(Locale.US, minutes % 60), L.code(this))}"
}
