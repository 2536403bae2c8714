/*
 * A three-step editor for a combined calendar widget. Step 0 shows a carousel of preset layouts,
 * step 1 lets the user reorder, swap, add and remove pieces in a mutable draft list, and step 2
 * shows the saved layout with colour, pin and settings controls. After a change to step, render
 * rebuilds the whole screen; drawRows rebuilds only the rows inside the stage. A 0..1 expansion
 * value drives row gaps, slider offsets and the opacity of the remove buttons; it animates open on
 * entering step 1 and closed after saving. stopMotion cancels the delayed open and any running
 * animator before rebuilds, pause and destroy, and saveDesign refuses to run while either is
 * active.
 */
package ir.mivavia.silent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import kotlin.math.min

class CombinedEditorActivity : LocalActivity() {
    /**
     * Widget id from the launching intent, -1 when absent; a negative id skips widget updates and
     * the OK result, and shows the pin button instead.
     */
    internal var widget = -1
    /**
     * Working copy of the layout: row i in rows, draft[i] and scene.pieces[i] describe the same
     * piece. It reaches storage only through saveDesign, and survives recreation as an encoded
     * string.
     */
    internal var draft: MutableList<CalendarPiece> = mutableListOf()
    private var onboarding = false
    /**
     * 0, 1 or 2; render uses it as an index into its three step labels, so other values would
     * throw there.
     */
    private var step = 0
    private var expansion = 1f
    /**
     * Non-null while an expansion animation runs; cleared in onAnimationEnd, including after a
     * cancel.
     */
    private var transition: ValueAnimator? = null
    /**
     * Delayed runnable that opens the rows after entering step 1; held so stopMotion can remove it
     * before it fires.
     */
    private var pendingOpen: Runnable? = null
    /**
     * Width in dp given to the preview scene. render sets it to the screen width in dp minus 96,
     * with a floor of 120; for example 1080 px at density 3 is 360 dp, giving 264.
     */
    internal var piecesWidth = 300
    private lateinit var stage: FrameLayout
    private lateinit var rows: LinearLayout
    private lateinit var stepLabel: TextView
    private lateinit var instruction: TextView
    private lateinit var editControls: LinearLayout
    private lateinit var savedControls: LinearLayout
    /**
     * The × remove buttons, one per row, faded and enabled together with the sliders.
     */
    private val rails = mutableListOf<View>()
    /**
     * Sliders keyed by piece key. Keys must be unique, since replace, move and removal all look
     * pieces up by key.
     */
    private val sliders = mutableMapOf<String, CalendarRowSlider>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is the result until saveDesign succeeds, so finishing at any earlier point
        // tells the host nothing was configured.
        setResult(Activity.RESULT_CANCELED)
        widget = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        onboarding = intent.getBooleanExtra("onboarding", false)
        // An existing widget whose type is not 5 closes the editor at once.
        if (widget >= 0 && Widgets.type(this, widget) != 5) return finish()
        CombinedContent.defaults(this, widget)
        // A saved draft takes precedence over the stored design; if it fails to decode, the stored
        // design is read instead.
        draft = (savedInstanceState?.getString("draft")?.let { runCatching { CalendarDesign.decode(it) }.getOrNull() }
            ?: CalendarDesign.read(this, widget)).toMutableList()
        step = savedInstanceState?.getInt("step") ?: if (onboarding) 0 else 1
        // Only a fresh creation counts as entering, so a recreated activity does not replay the
        // opening animation.
        render(savedInstanceState == null)
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("draft", CalendarDesign.encode(draft))
        out.putInt("step", step)
        super.onSaveInstanceState(out)
    }

    private fun render(entering: Boolean = false) {
        // Pending open callbacks and animations are cancelled first; otherwise they would run
        // against rows that the new screen discards.
        stopMotion()
        val root = Ui.column(this, 18).apply { clipChildren = false; clipToPadding = false }
        Ui.shell(this, ScrollView(this).apply { addView(root) })
        Ui.add(root, DesignV5.header(
            this, if (onboarding) "تقویم خودتان را بسازید" else "ویرایش ویجت تقویم") { exit() }, gap = 0)
        stepLabel = Ui.text(this, listOf("۱ · انتخاب مدل", "۲ · انتخاب و چیدمان", "۳ · ثبت و افزودن")[step], 14f, Ui.accent, true)
            .apply { tag = "widget-wizard-step" }
        Ui.add(root, stepLabel)

        if (step == 0) {
            Ui.add(root, Ui.text(this, "مدل‌ها را با انگشت ورق بزنید؛ همهٔ بخش‌ها در مرحلهٔ بعد قابل تغییرند.", 14f, Ui.muted))
            val cards = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
            // Each card starts with cheap labelled placeholders. prepared records which cards
            // already have real previews, so each builder runs at most once.
            val previewBuilders = mutableListOf<() -> Unit>()
            val prepared = mutableSetOf<Int>()
            listOf("کامل", "خلوت و خبری", "نماز و تایمر").forEachIndexed { index, title ->
                val card = Ui.card(this, Ui.accents[index]).apply { tag = "widget-model-$index" }
                Ui.add(card, Ui.text(this, title, 21f, Ui.accent, true), gap = 0)
                val body = Ui.column(this)
                Ui.add(card, body, gap = 0)
                val selected = CalendarDesign.preset(index)
                selected.forEach { Ui.add(body, Ui.text(this, CalendarDesign.label(it.mode), 14f, Ui.ink, true).apply {
                    gravity = Gravity.CENTER; background = Ui.surface(context, Ui.sky, 16)
                }, CalendarPiecePreview.height(it.mode), 4) }
                // Real previews replace the labelled placeholders once the card is reached.
                previewBuilders.add {
                    body.removeAllViews()
                    selected.forEach { Ui.add(body, CalendarPiecePreview.create(this, widget, it, 300), CalendarPiecePreview.height(it.mode), 4) }
                }
                Ui.add(card, Ui.button(this, "انتخاب این مدل") {
                    draft = CalendarDesign.preset(index).toMutableList()
                    step = 1
                    render(true)
                }.apply { tag = "widget-select-model-$index" })
                cards.addView(card, LinearLayout.LayoutParams(Ui.dp(this, 260), LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(8, 8, 8, 8) })
            }
            // The first card is visible at start, so its real preview is built immediately.
            prepared += 0; previewBuilders[0]()
            Ui.add(root, HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(cards); tag = "widget-model-carousel"
                setOnScrollChangeListener { view, x, _, _, _ ->
                    val card = ((cards.width - view.width - x) / (view.width * 0.72f)).toInt().coerceIn(0, previewBuilders.size - 1)
                    if (prepared.add(card)) previewBuilders[card]()
                }
            })
            // Keeps the current draft and moves to arranging without applying a preset.
            Ui.add(root, Ui.button(this, "ادامه با چیدمان فعلی", Ui.sky) { step = 1; render(true) })
        } else {
            instruction = Ui.text(this, "هر بخش را نگه دارید و جابه‌جا کنید. برای عوض‌کردن محتوا، ردیف را به چپ یا راست بکشید.", 14f, Ui.muted)
            Ui.add(root, instruction)
            stage = FrameLayout(this).apply { clipChildren = false; clipToPadding = false }
            rows = Ui.column(this).apply { clipChildren = false; clipToPadding = false }
            stage.addView(rows, FrameLayout.LayoutParams(-1, -2))
            Ui.add(root, stage)
            // The 96 dp subtracted leaves room beside the previews for the remove buttons and the
            // margins.
            piecesWidth = ((resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() - 96).coerceAtLeast(120)
            // drawRows needs rows and piecesWidth, so it runs only after both are set.
            drawRows()
            editControls = Ui.column(this)
            Ui.add(root, editControls, gap = 0)
            Ui.add(editControls, Ui.button(this, "＋ افزودن بخش", Ui.sky) { choosePart() }.apply { tag = "widget-add-piece" })
            Ui.add(editControls, Ui.text(this, "× برای برداشتن بخش است. با تأیید، بخش‌ها به هم می‌پیوندند.", 12f, Ui.muted))
            Ui.add(editControls, Ui.button(this, "تأیید چیدمان") { saveDesign() }.apply { tag = "widget-design-save" })
            Ui.add(editControls, Ui.button(this, "انتخاب مدل دیگر", Ui.sky) { step = 0; render() })

            savedControls = Ui.column(this)
            Ui.add(root, savedControls, gap = 0)
            Ui.add(savedControls, Ui.text(this, "چیدمان شما ذخیره شد ✓", 20f, Ui.accent, true))
            Ui.add(savedControls, Ui.text(this, "رنگ ویجت", 17f, Ui.ink, true).apply { tag = "widget-color-title" })
            Ui.add(savedControls, Ui.text(this, "رنگ دلخواه را لمس کنید و سپس ویجت را به صفحهٔ اصلی اضافه کنید.", 13f, Ui.muted))
            val colorPicker = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; tag = "widget-color-picker" }
            // The theme is an index into the four colour options below, stored per widget id.
            val colorTheme = Store(this).prefs.getInt("widget.$widget.theme", Widgets.DEFAULT_THEME)
            listOf("آبی" to R.drawable.widget_glass, "سبز" to R.drawable.widget_green, "دودی" to R.drawable.widget_smoke, "پاستیلی" to R.drawable.widget_lavender)
                .forEachIndexed { index, (label, background) ->
                val option = Ui.text(this, (if (index == colorTheme) "✓ " else "") + label, 13f, if (index == 3) Color.rgb(73, 53, 95) else Color.WHITE, true).apply {
                    tag = "widget-color-$index"; gravity = Gravity.CENTER
                    isSelected = index == colorTheme; isClickable = true; isFocusable = true
                    setBackground(getDrawable(background))
                    contentDescription = "رنگ $label${if (index == colorTheme) "؛ انتخاب‌شده" else ""}"
                    setOnClickListener {
                        // commit writes synchronously, so Widgets.update and the rebuilt screen
                        // both read the new theme and the check mark moves.
                        Store(this@CombinedEditorActivity).prefs.edit().putInt("widget.$widget.theme", index).commit()
                        if (widget >= 0) Widgets.update(this@CombinedEditorActivity, widget)
                        render()
                    }
                }
                colorPicker.addView(option, LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1f).apply { setMargins(Ui.dp(this@CombinedEditorActivity, 3), 0, Ui.dp(this@CombinedEditorActivity, 3), 0) })
            }
            Ui.add(savedControls, colorPicker)
            if (widget < 0) {
                Ui.add(savedControls, Ui.button(this, "افزودن به صفحهٔ اصلی") {
                    // A false result from the pin request shows one hint, and an exception shows
                    // another, so the button never crashes the screen.
                    runCatching { if (!CalendarPin.request(this)) L.toast(this, "روی صفحهٔ اصلی نگه دارید؛ از ویجت‌ها، تقویم آسا را انتخاب کنید.") }
                        .onFailure { L.toast(this, "از منوی ویجت‌های گوشی، تقویم آسا را اضافه کنید.") }
                }.apply { tag = "widget-pin" })
                Ui.add(savedControls, Ui.text(this, "در پنجرهٔ گوشی «افزودن» را تأیید کنید.", 13f, Ui.muted))
            }
            Ui.add(savedControls, Ui.button(this, "تغییر چیدمان", Ui.sky) { step = 1; render(true) })
            Ui.add(savedControls, Ui.button(this, "تنظیم تایمر، سایلنت، فونت و رنگ", Ui.sky) {
                startActivity(Intent(this, CalendarAdvancedActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
            })
            Ui.add(savedControls, Ui.button(this, if (onboarding) "ورود به برنامه" else "تمام") { exit() }
                .apply { tag = "widget-wizard-done" })
            // showPhase touches every view built above, so it must run after all of them exist.
            showPhase()
            // Step 2 always starts collapsed. Step 1 starts collapsed only when entering with
            // animations enabled and pieces to show, so it can open; otherwise it shows fully open.
            setExpansion(if (step != 2 && (!entering || draft.isEmpty() || !ValueAnimator.areAnimatorsEnabled())) 1f else 0f)
            // The open animation is posted 160 ms later. Editing stays disabled until the
            // animation ends uncancelled, which stops gestures on rows that are still moving.
            if (step == 1 && entering && draft.isNotEmpty() && ValueAnimator.areAnimatorsEnabled()) {
                setEditingEnabled(false)
                val open = object : Runnable {
                    // pendingOpen is cleared first, so saveDesign stops blocking on it; transition
                    // still blocks while the animation runs.
                    override fun run() { pendingOpen = null; animateExpansion(1f) { setEditingEnabled(true) } }
                }
                rows.postDelayed(open, 160)
                pendingOpen = open
            }
        }
        // In step 1 the cancel button goes inside editControls, so it hides with them in step 2;
        // in step 0 it sits at the bottom of the page.
        if (step < 2) {
            Ui.add(if (step == 1) editControls else root, Ui.button(this, if (onboarding) "فعلاً رد کردن" else "انصراف", Ui.sky) { exit() })
        }
    }

    private fun choosePart() {
        // The draft is capped at 10 pieces.
        if (draft.size >= 10) return L.toast(this, "حداکثر ۱۰ بخش")
        val list = Ui.column(this, 12)
        Ui.add(list, Ui.text(this, "بخش دلخواه را لمس کنید", 18f, Ui.ink, true), gap = 0)
        val dialog = GlassDialog(this).setView(ScrollView(this).apply { addView(list) }).setNegativeButton("بستن", null).create()
        // "dates" and "hero" may appear only once: they are hidden when already present, and their
        // key is the mode itself. Every other mode gets a random "n:" key, so repeated modes still
        // have distinct keys.
        CalendarDesign.modes.filter { mode -> !(mode in listOf("dates", "hero") && draft.any { it.mode == mode }) }
            .forEach { mode ->
                val piece = CalendarPiece(if (mode in listOf("dates", "hero")) mode else "n:${UUID.randomUUID()}", mode)
                Ui.add(list, Ui.text(this, CalendarDesign.label(mode), 13f, Ui.accent, true))
                Ui.add(list, FrameLayout(this).apply {
                    tag = "widget-module-$mode"; contentDescription = CalendarDesign.label(mode); isClickable = true; isFocusable = true
                    addView(CalendarPiecePreview.create(context, widget, piece, 300), FrameLayout.LayoutParams(-1, -1))
                    // The chosen piece is appended at the end, and only the rows are rebuilt.
                    setOnClickListener { draft.add(piece); dialog.dismiss(); drawRows() }
                }, CalendarPiecePreview.height(mode), 2)
            }
        dialog.show()
    }

    private fun move(key: String, target: Int) {
        // Unknown keys, out-of-range targets and same-position moves do nothing; so "up" on the
        // first row (target −1) and "down" on the last are ignored. For example, [a,b,c] with
        // move(c,0) removes index 2 and inserts at 0, giving [c,a,b].
        val from = draft.indexOfFirst { it.key == key }; if (from < 0 || target !in draft.indices || from == target) return
        draft.add(target, draft.removeAt(from)); drawRows()
    }

    /**
     * Delegates to the piece's slider; does nothing if no slider exists for that key.
     */
    private fun replace(key: String, direction: Int) { sliders[key]?.advance(direction) }

    private fun cycleMode(key: String, direction: Int) {
        val index = draft.indexOfFirst { it.key == key }; if (index < 0) return
        val piece = draft[index]
        val options = CalendarPiecePreview.compatible(piece.mode)
        // Steps through the modes compatible with the current one and wraps in both directions.
        // For example, with 3 options, current index 0 and direction −1, (0−1+3)%3 = 2, the last
        // option.
        draft[index] = piece.copy(mode = options[(options.indexOf(piece.mode) + direction + options.size) % options.size])
        drawRows()
        // The new mode's label is announced, because the change is otherwise only visual.
        rows.announceForAccessibility(L.tr(this, CalendarDesign.label(draft[index].mode)))
    }

    private fun showPhase() {
        stage.tag = if (step == 2) "calendar-widget-preview" else "widget-editor-stage"
        rows.tag = if (step == 2) "widget-joined-rows" else "widget-selected-rows"
        stepLabel.text = L.tr(this, if (step == 2) "۳ · ثبت و افزودن" else "۲ · انتخاب و چیدمان")
        // INVISIBLE keeps the instruction's space, so the stage does not shift when switching to
        // step 3.
        instruction.visibility = if (step == 2) View.INVISIBLE else View.VISIBLE
        editControls.visibility = if (step == 2) View.GONE else View.VISIBLE
        savedControls.visibility = if (step == 2) View.VISIBLE else View.GONE
        setEditingEnabled(step == 1)
    }

    internal fun setEditingEnabled(enabled: Boolean) {
        sliders.values.forEach { it.isEnabled = enabled }
        rails.forEach { it.isEnabled = enabled }
        // Sliders prepare their previews 48 ms apart (the third at 96 ms). Each check runs at fire
        // time because the step or attachment may have changed by then.
        if (enabled) sliders.values.forEachIndexed { index, slider ->
            slider.postDelayed(object : Runnable {
                override fun run() { if (step == 1 && slider.isAttachedToWindow) slider.preparePeeks() }
            }, index * 48L)
        }
        // drawRows can call this during the first render, before editControls is built.
        if (::editControls.isInitialized) applyEnabled(enabled, editControls)
    }

    private fun applyEnabled(enabled: Boolean, view: View) {
        view.isEnabled = enabled
        // Recurses so every nested button in a control group is enabled or disabled.
        if (view is ViewGroup) for (index in 0 until view.childCount) applyEnabled(enabled, view.getChildAt(index))
    }

    private fun setExpansion(value: Float) {
        // The value is stored even when rows do not exist yet, so a later drawRows can apply it.
        expansion = value.coerceIn(0f, 1f)
        if (!::rows.isInitialized) return
        for (index in 0 until rows.childCount) {
            val row = rows.getChildAt(index)
            row.layoutParams = (row.layoutParams as LinearLayout.LayoutParams).apply {
                // Gaps between rows scale from 9 dp down to 0; at 0 the pieces touch and read as
                // one joined widget.
                topMargin = if (index == 0) 0 else (Ui.dp(this@CombinedEditorActivity, 9) * expansion).toInt()
            }
            (row as ViewGroup).getChildAt(1).translationX = -Ui.dp(this, 30) * (1f - expansion)
        }
        sliders.values.forEach { it.setPeek(expansion) }
        rails.forEach { rail ->
            rail.alpha = expansion
            // Remove buttons leave the accessibility tree before they are almost fully visible,
            // below 0.95.
            rail.importantForAccessibility = if (expansion < .95f) View.IMPORTANT_FOR_ACCESSIBILITY_NO
                else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    private fun animateExpansion(target: Float, finish: () -> Unit) {
        // With system animations off, the value jumps to the target and finish runs at once.
        transition?.cancel(); if (!ValueAnimator.areAnimatorsEnabled()) {
            setExpansion(target); return finish()
        }
        // Starting from the current expansion lets a new animation continue smoothly from where a
        // cancelled one stopped.
        transition = ValueAnimator.ofFloat(expansion, target).apply {
            duration = 480; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { setExpansion(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                // A cancel also triggers onAnimationEnd, so this flag stops finish from running
                // for an interrupted animation.
                var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) { transition = null; if (!cancelled) finish() }
            }); start()
        }
    }

    private fun stopMotion() {
        // rows may not exist when this runs from step 0 or an early destroy.
        pendingOpen?.let { if (::rows.isInitialized) rows.removeCallbacks(it) }; pendingOpen = null
        // A cancelled animation never calls its finish; onPause and the rebuilds restore the
        // resting state instead.
        transition?.cancel(); transition = null; sliders.values.forEach { it.cancelGesture() }
    }

    private fun saveDesign() {
        // Saving is ignored while rows move or a slider is settling, so the stored layout matches
        // what is shown.
        if (transition != null || pendingOpen != null || sliders.values.any { it.isSettling }) return
        runCatching {
            // The list returned by save replaces the draft, so later edits start from the stored
            // form.
            draft = CalendarDesign.save(this, widget, draft).toMutableList()
            if (widget >= 0) {
                Widgets.update(this, widget); setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
            }
            Store(this).prefs.edit().putBoolean("guide.welcome.done", true).commit()
            step = 2
            setEditingEnabled(false)
            // Step 3 controls appear only after the rows have closed together; if the animation is
            // cancelled, onPause calls showPhase instead.
            animateExpansion(0f) { showPhase() }
        }.onFailure { L.toast(this, it.message ?: "ذخیره نشد") }
    }

    private fun exit() {
        // Onboarding exits mark the welcome guide as done and open the main calendar screen.
        if (onboarding) { Store(this).prefs.edit().putBoolean("guide.welcome.done", true).commit(); startActivity(Intent(this, CalendarActivity::class.java)) }
        finish()
    }

    private fun actions(piece: CalendarPiece) {
        // The index is captured when the dialog opens; the up and down choices use it as their
        // move target.
        val index = draft.indexOfFirst { it.key == piece.key }
        val labels = listOf("بالاتر", "پایین‌تر", "محتوای بعدی", "برداشتن بخش")
        GlassDialog(this).setTitle(CalendarDesign.label(piece.mode))
            .setItems(labels.map { L.tr(this, it) }.toTypedArray()) { _, result ->
                when (result) { 0 -> move(piece.key, index - 1); 1 -> move(piece.key, index + 1); 2 -> replace(piece.key, 1); else -> { draft.removeAll { it.key == piece.key }; drawRows() } }
            }.setNegativeButton("بستن", null).show()
    }

    private fun drawRows() {
        // Gestures are cancelled before the sliders are dropped, so no old slider keeps acting on
        // the draft.
        sliders.values.forEach { it.cancelGesture() }
        sliders.clear(); rails.clear(); rows.removeAllViews()
        if (draft.isEmpty()) return
        // One scene is built for the whole draft, and its pieces list is indexed in the same
        // order.
        val scene = CalendarPreviewScene.create(this, widget, draft, piecesWidth)
        draft.forEachIndexed { index, piece ->
                val slice = scene.pieces[index]
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_LTR; gravity = Gravity.CENTER_VERTICAL; clipChildren = false; clipToPadding = false; tag = "widget-piece-${piece.key}" }
                val remove = Ui.button(this, "×", Ui.rose) { draft.removeAll { it.key == piece.key }; drawRows() }
                    .apply { tag = "widget-remove-${piece.key}"; contentDescription = "برداشتن " + CalendarDesign.label(piece.mode); setPadding(0, 0, 0, 0); minHeight = 0; minimumHeight = 0 }
                rails += remove
                // The remove button is never taller than 44 dp or the row itself.
                row.addView(remove, LinearLayout.LayoutParams(Ui.dp(this, 42), min(slice.sliceHeight, Ui.dp(this, 44))).apply { rightMargin = Ui.dp(this@CombinedEditorActivity, 18) })
                val slider = CalendarRowSlider(this, slice, TileCycler(piece, this, index),
                    { direction -> cycleMode(piece.key, direction) }, {
                        // Holding the row starts a drag that carries the piece key.
                        row.startDragAndDrop(null, View.DragShadowBuilder(row), piece.key, 0)
                    }, { actions(piece) })
                slider.tag = "widget-swipe-${piece.key}"; slider.contentDescription = "${CalendarDesign.label(piece.mode)}؛ کشیدن افقی برای تعویض، نگه‌داشتن برای جابه‌جایی"
                sliders[piece.key] = slider
                row.addView(slider, LinearLayout.LayoutParams(0, slice.sliceHeight, 1f))
                row.setOnDragListener(object : View.OnDragListener {
                    override fun onDrag(view: View, event: DragEvent): Boolean {
                        when (event.action) {
                            // Only drags whose local state is a key still in the draft are
                            // accepted; returning false here ends further drag events for this
                            // row.
                            DragEvent.ACTION_DRAG_STARTED -> return event.localState is String && draft.any { it.key == event.localState }
                            DragEvent.ACTION_DRAG_LOCATION -> {
                                // The nearest ScrollView ancestor is found so a drag near either
                                // screen edge scrolls the page.
                                val parent = generateSequence(rows.parent) { it.parent }.firstOrNull { it is ScrollView } as? ScrollView
                                val point = IntArray(2); view.getLocationOnScreen(point)
                                val screen = resources.displayMetrics.heightPixels
                                // Within 150 dp of the top the page scrolls up 8 dp per location
                                // event; within 180 dp of the bottom it scrolls down.
                                if (point[1] < Ui.dp(this@CombinedEditorActivity, 150)) parent?.smoothScrollBy(0, -Ui.dp(this@CombinedEditorActivity, 8))
                                if (point[1] + view.height > screen - Ui.dp(this@CombinedEditorActivity, 180)) parent?.smoothScrollBy(0, Ui.dp(this@CombinedEditorActivity, 8))
                            }
                            // The dropped piece moves to this row's current index; an empty or
                            // unknown key makes move do nothing.
                            DragEvent.ACTION_DROP -> { view.alpha = 1f; move(event.localState as? String ?: "", draft.indexOfFirst { it.key == piece.key }); return true }
                            DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> { view.alpha = 1f; view.parent?.requestDisallowInterceptTouchEvent(false); return true }
                            DragEvent.ACTION_DRAG_ENTERED -> view.alpha = .55f
                        }
                        return true
                    }
                })
                rows.addView(row, LinearLayout.LayoutParams(-1, slice.sliceHeight))
            }
        // New rows get the current expansion, so their gaps and offsets match the phase they are
        // shown in.
        setExpansion(expansion)
        // Sliders created while step 1 is fully open are enabled straight away; otherwise the
        // opening animation enables them when it ends.
        if (step == 1 && expansion == 1f) setEditingEnabled(true)
    }

    /**
     * In step 3 the saved design is read again on return, for example after the advanced settings
     * screen, and the page is rebuilt.
     */
    override fun onResume() { super.onResume(); if (step == 2) { draft = CalendarDesign.read(this, widget).toMutableList(); render() } }
    override fun onPause() {
        stopMotion(); if (step in 1..2 && ::rows.isInitialized) {
            // After cancelled motion, this snaps to the step's resting state: open while editing,
            // joined after saving.
            setExpansion(if (step == 2) 0f else 1f)
            if (::savedControls.isInitialized) showPhase()
        }
        super.onPause()
    }

    override fun onDestroy() { stopMotion(); super.onDestroy() }

    @Deprecated("Back compatibility")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when {
            // Back from step 3 returns to editing with the opening animation; during onboarding,
            // back from step 2 returns to the model carousel.
            step == 2 -> { step = 1; render(true) }
            step == 1 && onboarding -> { step = 0; render() }
            else -> exit()
        }
    }
}
