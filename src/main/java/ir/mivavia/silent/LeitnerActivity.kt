/*
 * Shows the user's Leitner study boxes as a searchable list and, once a box is selected, that
 * box's cards, its review entry and its management options. Every change of selection or data goes
 * through render, which rebuilds the whole view tree from freshly read boxes. The selected box id
 * and the pending export box id are fields saved in the instance state bundle, so they survive
 * recreation. Excel transfers go through system document pickers: a picker is launched with a
 * request code, onActivityResult maps that code to a job, and background runs the job on one
 * worker thread and hands the result back to the UI thread.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LeitnerActivity : LocalActivity() {
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    /**
     * Id of the box shown in detail; null means the box list is shown. render clears it when no
     * stored box has this id.
     */
    private var selected: String? = null
    /**
     * Box to export when the 451 picker returns; null exports every box. It is kept in the bundle
     * because the picker result can arrive after the activity was recreated.
     */
    private var exportId: String? = null
    /**
     * True while a background job runs; document and templateDocument return early while it is
     * set, so no second picker opens.
     */
    private var busy = false
    /**
     * A single thread runs file jobs one at a time, in the order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The saved value comes first; the "box" extra is used only when the bundle is absent or
        // holds no selection.
        selected = state?.getString("selected") ?: intent.getStringExtra("box")
        exportId = state?.getString("exportId")
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every return re-reads the boxes, so due counts and names reflect edits
        // made in the review, editor or settings screens.
        if (::body.isInitialized) render()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("selected", selected)
        out.putString("exportId", exportId)
        super.onSaveInstanceState(out)
    }

    /**
     * Runs a UI action and swallows any exception, showing its message in the status line, or a
     * fixed text when the message is null.
     */
    private fun action(block: () -> Unit) {
        runCatching(block).onFailure {
            if (::status.isInitialized) status.text = it.message ?: "عملیات انجام نشد."
        }
    }

    /**
     * Each call creates a new body and status view. Any view held from an earlier pass is no
     * longer on screen.
     */
    private fun render() {
        body = Ui.column(this, 16); status = Ui.text(this, "", 13f, Ui.accent).apply { tag = "study-status" }
        // Unreadable stored data shows an empty list instead of crashing.
        val boxes = runCatching { Leitner.read(this) }.getOrElse { emptyList<StudyBox>().also { L.toast(this, "جعبه‌ها خوانده نشدند؛ از اطلاعاتتان پشتیبان بگیرید.") } }
        val box = boxes.firstOrNull { it.id == selected }
        // A stale id, such as one for a box deleted on another screen, falls back to the list
        // view.
        if (box == null) selected = null
        // Back from a box detail returns to the list; back from the list closes the activity.
        Ui.add(body, DesignV5.header(this, box?.name ?: "جعبه‌های لایتنر", { if (selected != null) { selected = null; render() } else finish() }), bottom = 0)
        if (box == null) {
            val cards = Ui.column(this)
            Ui.add(body, DesignV5.search(this, "جست‌وجو در جعبه‌ها") { populateBoxes(cards, boxes, it) })
            // Sums due cards across all boxes; boxes with 3 and 2 cards due at or before now give
            // 5.
            val due = boxes.sumOf { it.cards.count { card -> card.due <= System.currentTimeMillis() } }
            Ui.add(body, Ui.card(this, Ui.lavender).apply {
                Ui.add(this, DesignV5.hero(this@LeitnerActivity, "مرور امروز", toPersianDigits("$due کارت آمادهٔ مرور"), "book"), bottom = 0)
                Ui.add(this, Ui.button(this@LeitnerActivity, "شروع مرور  ‹") {
                    // Only the first box in stored order that has a due card is opened, not every
                    // box.
                    val sessionBox = boxes.firstOrNull { candidate -> candidate.cards.any { it.due <= System.currentTimeMillis() } }
                    if (sessionBox != null) startActivity(Intent(this@LeitnerActivity, LeitnerReviewActivity::class.java).putExtra("box", sessionBox.id))
                    else L.toast(this@LeitnerActivity, "کارت آمادهٔ مرور ندارید")
                }.apply { isEnabled = due > 0; tag = "study-review-today" })
            })
            Ui.add(body, cards); populateBoxes(cards, boxes, "")
            Ui.add(body, Ui.button(this, "＋ جعبهٔ جدید", Ui.sky) { editBox(null) }.apply { tag = "study-box-add" })
            Drawers.add(body, "ورود و خروج اکسل", "study.excel") { excel ->
                Ui.add(excel, Ui.text(this, "قالب را دریافت کنید، ستون‌های جعبه، رو، پشت و منبع را در اکسل تکمیل کنید و فایل را وارد کنید.", 13f, Ui.muted), bottom = 0)
                Ui.add(excel, Ui.button(this, "دریافت قالب اکسل", Ui.sky) { templateDocument() }.apply { tag = "study-template" })
                Ui.add(excel, Ui.button(this, "ورود فایل تکمیل‌شده") { document(false, null) }.apply { tag = "study-import" })
                Ui.add(excel, Ui.button(this, "خروجی همهٔ کارت‌ها", Ui.sky) { document(true, null) }.apply { tag = "study-export" })
            }
        } else {
            // A card counts as ready when its due time is now or earlier.
            val due = box.cards.count { it.due <= System.currentTimeMillis() }
            Ui.add(body, DesignV5.hero(this, toPersianDigits("$due کارت آماده"), toPersianDigits("${box.cards.size} کارت در این جعبه"), "book"))
            Ui.add(body, Ui.button(this, "شروع مرور") { startActivity(Intent(this, LeitnerReviewActivity::class.java).putExtra("box", box.id)) }.apply { tag = "study-review" })
            Ui.add(body, DesignV5.menu(this, "یادآوری جعبه", if (box.enabled) "روشن • زمان‌بندی و نمایش" else "خاموش • زمان‌بندی و نمایش", "bell", 0) {
                startActivity(Intent(this, LeitnerSettingsActivity::class.java).putExtra("box", box.id)) }.apply { tag = "study-settings" })
            Ui.add(body, Ui.button(this, "＋ کارت جدید", Ui.sky) { editCard(box, null) }.apply { tag = "study-card-add" })
            // limit is captured by the search lambda and reset to 30 on each new query; the "more"
            // button pages by passing a larger value, not by changing this variable.
            val cards = Ui.column(this); var limit = 30
            Ui.add(body, DesignV5.search(this, "جست‌وجو در رو و پشت کارت") { limit = 30; populateCards(cards, box, limit, it) }.apply { tag = "study-search" })
            Ui.add(body, cards); populateCards(cards, box, limit, "")
            // The drawer key includes the box id, so each box gets its own key.
            Drawers.add(body, "مدیریت جعبه", "study.manage.${box.id}") { options ->
                Ui.add(options, Ui.button(this, "خروجی اکسل این جعبه", Ui.sky) { document(true, box.id) })
                Ui.add(options, Ui.button(this, "تغییر نام جعبه", Ui.sky) { editBox(box) })
                Ui.add(options, Ui.button(this, "حذف جعبه", Ui.rose) {
                    GlassDialog(this).setTitle("حذف این جعبه و کارت‌هایش؟")
                        .setMessage("برای نگه داشتن کارت‌ها، ابتدا خروجی اکسل بگیرید.")
                        .setPositiveButton("حذف") { _, _ -> action { Leitner.remove(this, box.id); selected = null; render() } }
                        .setNegativeButton("انصراف", null).show()
                })
            }
        }
        Ui.add(body, status)
        Ui.shell(this, ScrollView(this).apply { addView(body) })
    }

    /**
     * Clears and refills rows with boxes whose names contain the query, ignoring case; an empty
     * query matches every box.
     */
    private fun populateBoxes(rows: LinearLayout, boxes: List<StudyBox>, query: String) {
        rows.removeAllViews()
        boxes.filter { it.name.contains(query, true) }.forEachIndexed { index, box ->
            Ui.add(rows, Ui.card(this).apply {
            Ui.add(this, DesignV5.row(this@LeitnerActivity).apply {
                // Colors cycle through four entries by position in the filtered list, so a box's
                // color can change when the filter changes.
                addView(Ui.icon(this@LeitnerActivity, "book", DesignV5.colors[index % 4]),
                    LinearLayout.LayoutParams(Ui.dp(this@LeitnerActivity, 28), Ui.dp(this@LeitnerActivity, 28)))
                addView(Ui.text(this@LeitnerActivity, box.name, 16f, Ui.ink, true).apply { setPadding(16, 0, 16, 0) },
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(DesignV5.iconButton(this@LeitnerActivity, "chevron_left", "باز کردن جعبه") { selected = box.id; render() })
            }, bottom = 0)
            Ui.add(this, DesignV5.row(this@LeitnerActivity).apply {
                addView(Ui.text(this@LeitnerActivity, toPersianDigits("${box.cards.size} کارت"), 12f, Ui.muted),
                    LinearLayout.LayoutParams(0, -2, 1f))
                val due = Ui.text(this@LeitnerActivity, toPersianDigits("${box.cards.count { card -> card.due <= System.currentTimeMillis() }} کارت آماده"), 12f, DesignV5.colors[index % 4])
                due.setPadding(14, 8, 14, 8)
                due.background = Ui.shape(Ui.tone(DesignV5.pastels[index % 4]), 20f)
                addView(due)
            }, bottom = 4)
            // Share of cards above level 1; 3 of 4 such cards give 0.75. An empty box gets 0
            // instead of dividing by zero.
            val fraction = if (box.cards.isEmpty()) 0f else box.cards.count { card -> card.level > 1 }.toFloat() / box.cards.size
            Ui.add(this, DesignV5.progress(this@LeitnerActivity, fraction, DesignV5.colors[index % 4]), 5, 10)
            tag = "study-box-${box.id}"
            isClickable = true
            setOnClickListener { selected = box.id; render() }
        })
        }
        // With no matching boxes, an empty-state view replaces the list.
        if (rows.childCount == 0) Ui.add(rows, DesignV5.empty(this, "جعبه‌ای پیدا نشد", "یک جعبه بسازید یا عبارت جست‌وجو را تغییر دهید.", "book"))
    }

    private fun populateCards(rows: LinearLayout, box: StudyBox, limit: Int, query: String) {
        rows.removeAllViews()
        // Matches the query against both sides, ignoring case; an empty query keeps every card.
        val matches = box.cards.filter { query.isEmpty() || it.front.contains(query, true) || it.back.contains(query, true) }
        // The count covers all matches, not only the rows drawn below.
        Ui.add(rows, Ui.text(this, toPersianDigits("${matches.size} کارت"), 12f, Ui.muted))
        matches.take(limit).forEach { card ->
            Ui.add(rows, DesignV5.menu(this, card.front.take(80), card.back.take(80), "book", 0) { editCard(box, card) }.apply { tag = "study-card-${card.id}" }.apply {
                background = Ui.surface(context, Ui.sky, 12)
                // The card's audio per side, with the phone's speech settings.
                (this as LinearLayout).addView(Ui.button(context, "♫", Ui.sky) { startActivity(Intent(this@LeitnerActivity, StudyAudioActivity::class.java).putExtra("box", box.id).putExtra("card", card.id)) }
                    .apply { contentDescription = "صوت کارت"; tag = "study-card-audio-${card.id}"; minWidth = 0; minimumWidth = 0 })
            })
        }
        // Each press redraws the list with 30 more rows; with 75 matches, 30 are drawn, then 60,
        // then all 75 with no button.
        if (matches.size > limit) Ui.add(rows, Ui.button(this, "نمایش کارت‌های بیشتر", Ui.sky) { populateCards(rows, box, limit + 30, query) })
    }

    /**
     * Converts digits to Persian through Presentation with the "fa" locale.
     */
    private fun toPersianDigits(value: String): String = Presentation.digits(value, "fa")

    private fun editBox(old: StudyBox?) {
        val name = EditText(this).apply {
            Ui.input(this)
            hint = "نام جعبه؛ مثلاً آلمانی یا جمله‌های من"
            setText(old?.name.orEmpty())
            tag = "study-name"
        }
        // The positive button is created with no listener and given one after show, so a failed
        // validation keeps the dialog open. getButton only returns the button after show.
        val dialog = GlassDialog(this).setTitle(if (old == null) "جعبهٔ تازه" else "نام جعبه").setView(name)
            .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            runCatching {
                val value = name.text.toString().trim()
                // The trimmed name must be 1 to 120 characters long.
                if (value.length !in 1..120) throw IllegalArgumentException("نامی کوتاه برای جعبه بنویسید.")
                // Names are compared exactly, including case. The edited box is excluded, so
                // saving an unchanged name passes.
                if (Leitner.read(this).any { it.name == value && it.id != old?.id }) throw IllegalArgumentException("این نام قبلاً استفاده شده است.")
                (old?.copy(name = value) ?: StudyBox(name = value)).also { Leitner.update(this, it); selected = it.id }
            }.onSuccess { dialog.dismiss(); render() }.onFailure { name.error = it.message }
        }
    }

    private fun editCard(box: StudyBox, old: StudyCard?) {
        // The card extra is added only when editing an existing card; without it the editor gets
        // just the box id.
        startActivity(Intent(this, StudyCardEditorActivity::class.java).putExtra("box", box.id)
            .apply { old?.let { putExtra("card", it.id) } })
    }

    private fun templateDocument() {
        if (busy) return
        // Request code 453 saves a blank template; the result is handled in onActivityResult.
        action { startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .putExtra(Intent.EXTRA_TITLE, "ASA-Leitner-template.xlsx"), 453) }
    }

    private fun document(export: Boolean, id: String?) {
        if (busy) return
        // The id is stored even for imports, where it is null, so a later export never reuses an
        // old box id.
        exportId = id
        action { startActivityForResult(Intent(if (export) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(if (export)
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" else "*/*")
            .apply { if (export) putExtra(Intent.EXTRA_TITLE, "ASA-Leitner-cards.xlsx") }, if (export) 451 else 452) }
    }

    /**
     * Marks the activity busy, runs work on the worker thread and delivers its result on the UI
     * thread. A failure shows its message, or a fixed text, in the status line.
     */
    private fun <T> background(work: () -> T, success: (T) -> Unit) {
        busy = true; status.text = "در حال بررسی فایل…"
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                // busy is cleared before the check, so it is reset even when the activity is
                // finishing and the result is dropped.
                busy = false; if (isDestroyed || isFinishing) return@runOnUiThread
                result.onSuccess(success).onFailure {
                    status.text = it.message ?: "فایل خوانده نشد؛ اطلاعات قبلی تغییر نکرد."
                    L.toast(this, status.text.toString())
                }
            }
        }
    }

    // Request codes: 453 saves the template, 451 exports cards, 452 imports a filled file.
    @Deprecated("Document picker compatibility")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // A cancelled picker, or one that returns no uri, ends here with no change.
        super.onActivityResult(request, result, data); val uri = data?.data
        if (result != Activity.RESULT_OK || uri == null) return
        if (request == 453) background({
            // Mode "wt" truncates the target, so a shorter file leaves none of the old bytes
            // behind.
            val bytes = LeitnerExcel.template(this); contentResolver.openOutputStream(uri, "wt").use { requireNotNull(it).write(bytes) }
        }) { status.text = "قالب ذخیره شد. برگهٔ «کارت‌ها» را تکمیل و ذخیره کنید؛ سپس «ورود فایل تکمیل‌شده» را بزنید."
            L.toast(this, "قالب اکسل ذخیره شد") }
        if (request == 451) {
            // Reads exportId into a local on the UI thread, so the worker uses the value from when
            // the picker returned.
            val id = exportId
            background({
                // A null id keeps every box.
                val exportBoxes = Leitner.read(this).filter { id == null || it.id == id }
                val bytes = LeitnerExcel.export(exportBoxes); contentResolver.openOutputStream(uri, "wt").use { requireNotNull(it).write(bytes) }
            }) { status.text = "خروجی کارت‌ها در فایل اکسل ذخیره شد."
                L.toast(this, "خروجی اکسل ذخیره شد") }
        }
        if (request == 452) background({
            // Only parsing runs on the worker. The cards are added after the user confirms the
            // dialog.
            contentResolver.openInputStream(uri).use { LeitnerExcel.parse(requireNotNull(it)) }
        }) { rows ->
            GlassDialog(this).setTitle(toPersianDigits("ورود ${rows.size} کارت در ${rows.map { it.box }.distinct().size} جعبه"))
                .setMessage("نمونه:\n${rows.first().front}\n${rows.first().back}\n\nکارت‌های فعلی باقی می‌مانند. جعبه‌های تازه با یادآوری خاموش ساخته می‌شوند.")
                .setPositiveButton("افزودن") { _, _ -> action { val added = LeitnerExcel.importCards(this, rows)
                    render(); status.text = toPersianDigits("$added کارت تازه اضافه شد.") } }
                .setNegativeButton("انصراف", null).show()
        }
    }

    /**
     * shutdown stops new jobs from starting. A job already running can finish, but its result is
     * dropped by the isDestroyed check in background.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}
