/*
 * Builds a scrolling screen for the reminder texts kept by PreAdhanMessages: a search box and two
 * tabs filter a paged list, dialogs add, edit or delete single texts, and document pickers import
 * or export the whole set. Every change goes through PreAdhanMessages.save and then updateCount,
 * which refreshes the count label and rebuilds the list. File reads and writes run on a
 * single-thread executor through background, which sets busy so that editText, addText and
 * document refuse to start while a job is running. Results come back on the UI thread, and the
 * executor is shut down in onDestroy.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class ReminderTextsActivity : LocalActivity() {
    /**
     * One thread, so file jobs run one after another and never in parallel; it is shut down in
     * onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    private lateinit var count: TextView
    private lateinit var rows: LinearLayout
    /**
     * Set by background when a job starts and cleared when its result is posted back to the UI
     * thread.
     */
    private var busy = false
    /**
     * When true, the list hides every text that equals one of the default texts.
     */
    private var personal = false
    private var query = ""
    /**
     * Number of rows populate shows; the more button raises it by 30.
     */
    private var limit = 30

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val root = Ui.column(this, 16)
        Ui.add(root, DesignV5.header(this, "متن‌های یادآوری"))
        // A new query resets the page size to 30, so paging starts over for the new filter.
        Ui.add(root, DesignV5.search(this, "جست‌وجو در متن‌ها") { query = it; limit = 30; populate() })
        val tabHost = FrameLayout(this)
        tabRender(tabHost)
        Ui.add(root, tabHost)
        Ui.add(root, DesignV5.hero(this, "لحظه‌های مکث، فرصتی برای آرامش", "نمایش تصادفی متن‌های منتخب در یادآوری‌ها", "notes"))

        Ui.add(root, Ui.button(this, "پیش‌نمایش روی قفل", Ui.lavender) {
            PreAdhanTest.preview(this)
        }.apply { tag = "reminder-text-preview" })
        // count must exist before updateCount runs below, and rows must exist before populate can
        // draw anything.
        count = Ui.text(this, "", 12f, Ui.muted).apply { tag = "reminder-text-count" }
        Ui.add(root, count)
        rows = Ui.column(this)
        Ui.add(root, rows)
        // Fills the count label and draws the first page of rows.
        updateCount()
        Ui.add(root, Ui.button(this, "＋ متن جدید") { addText() }.apply { tag = "reminder-text-add" })
        // The toggle starts on only if every prayer's flag is true, and a missing flag counts as
        // true; switching it writes the same value for all prayers and commits synchronously.
        val enabled = AzanPlan.prayers.all { Store(this).prefs.getBoolean("azan.$it.reminder.text", true) }
        Ui.add(root, Ui.toggle(this, "نمایش متن یادآوری", enabled).also {
            it.setOnCheckedChangeListener { _, on -> Store(this).prefs.edit().apply { AzanPlan.prayers.forEach { prayer -> putBoolean("azan.$prayer.reminder.text", on) } }.commit() }
        })
        Ui.add(root, DesignV5.row(this).apply {
            addView(Ui.button(this@ReminderTextsActivity, "ورود فایل متنی", Ui.sky) { document(false) }.apply { tag = "reminder-text-import" }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.button(this@ReminderTextsActivity, "خروجی متن‌ها", Ui.sky) { document(true) }.apply { tag = "reminder-text-export" }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(this@ReminderTextsActivity, 6) })
        })
        Drawers.add(root, "راهنمای متن و نمایش", "reminder.text.help") { help ->
            Ui.add(help, Ui.text(this, "متن‌ها در هر دور تصادفی‌اند و تا پایان دور تکرار نمی‌شوند. برای ورود متن، خروجی بگیرید و بین متن‌ها سه خط تیره در یک خط جدا قرار دهید.", 13f, Ui.muted))
            Ui.add(help, Ui.button(this, "آزمایش روی قفل در ۱۵ ثانیه", Ui.sky) {
                runCatching { PreAdhanTest.schedule(this) }
                    .onSuccess { status.text = "آزمایش ثبت شد؛ اکنون صفحه را قفل کنید." }
                    .onFailure { status.text = it.message }
            })
            AlarmScreen.controls(help)
            Ui.add(help, Ui.button(this, "افزودن مجموعهٔ آماده", Ui.sky) {
                // Passes true, so the defaults are merged into the current texts rather than
                // replacing them.
                runCatching { PreAdhanMessages.save(this, PreAdhanMessages.defaults(this), true) }
                    .onSuccess { updateCount(); status.text = "متن‌ها در دسترس هستند." }
                    .onFailure { status.text = it.message }
            })
        }
        // status is assigned last; the handlers above only write it after onCreate has finished.
        status = Ui.text(this, "", 13f, Ui.accent).apply { tag = "reminder-text-status" }
        Ui.add(root, status)
        Ui.shell(this, ScrollView(this).apply { addView(root) })
    }

    /**
     * Rebuilds the tab strip on each change so that the selected index matches personal, with
     * index 1 meaning the personal tab.
     */
    private fun tabRender(host: FrameLayout) {
        host.removeAllViews()
        host.addView(DesignV5.tabs(this, listOf("همه", "شخصی"), if (personal) 1 else 0) { personal = it == 1; tabRender(host); populate() })
    }

    private fun updateCount() {
        count.text = "تعداد متن‌ها: ${Presentation.digits("${PreAdhanMessages.all(this).size}", "fa")}"
        populate()
    }

    /**
     * Matching is case-insensitive, and an empty query matches everything. For example, 75 matches
     * with limit 30 show 30 rows and a more button; pressing it twice gives 90, so all 75 are
     * shown and the button disappears.
     */
    private fun populate() {
        // Returns early if rows has not been created yet, since a filter callback could otherwise
        // touch it.
        if (!::rows.isInitialized) return
        rows.removeAllViews()
        val defaults = PreAdhanMessages.defaults(this).toSet()
        val filtered = PreAdhanMessages.all(this)
            .filter { (!personal || it !in defaults) && it.contains(query, true) }
        filtered.take(limit).forEach { message ->
            Ui.add(rows, DesignV5.row(this).apply {
                background = Ui.surface(context, Ui.sky, 12)
                setPadding(12, 8, 12, 8)
                addView(Ui.text(this@ReminderTextsActivity, "", 14f, Ui.ink).apply {
                    text = message; tag = "user-content"; maxLines = 3; setPadding(8, 8, 8, 8)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(DesignV5.iconButton(this@ReminderTextsActivity, "edit", "ویرایش متن") { editText(message) })
                setOnClickListener { editText(message) }
            })
        }
        if (filtered.isEmpty()) Ui.add(rows, DesignV5.empty(this, "متنی پیدا نشد", "متن دلخواهتان را با دکمهٔ متن جدید اضافه کنید."))
        if (filtered.size > limit) Ui.add(rows, Ui.button(this, "نمایش متن‌های بیشتر", Ui.sky) { limit += 30; populate() })
    }

    /**
     * Saving replaces every entry equal to old with the new text, and deleting removes every equal
     * entry; both pass false, so the list is saved in place of the old one.
     */
    private fun editText(old: String) {
        if (busy) return
        val input = EditText(this)
        Ui.input(input)
        input.setMinLines(4)
        input.setMaxLines(10)
        input.setText(old)
        val dialog = GlassDialog(this)
            .setTitle("ویرایش متن")
            .setView(input)
            .setPositiveButton("ذخیره", null)
            .setNegativeButton("انصراف", null)
            .setNeutralButton("حذف") { _, _ ->
                GlassDialog(this).setTitle("این متن حذف شود؟")
                    .setPositiveButton("حذف") { _, _ ->
                        runCatching { PreAdhanMessages.save(this, PreAdhanMessages.all(this).filterNot { it == old }, false) }
                            .onSuccess { updateCount() }
                            .onFailure { status.text = it.message }
                    }.setNegativeButton("انصراف", null).show()
            }.create()
        dialog.show()
        // getButton only works after show; this listener replaces the default one, so a failed
        // save keeps the dialog open and shows the error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching {
                PreAdhanMessages.save(this, PreAdhanMessages.all(this).map { if (it == old) input.text.toString() else it }, false)
            }.onSuccess { dialog.dismiss(); updateCount() }.onFailure { input.error = it.message }
        }
    }

    /**
     * Request code 441 means export and 442 means import; onActivityResult branches on them.
     * Import accepts any MIME type.
     */
    private fun document(export: Boolean) {
        if (busy) return
        val intent = Intent(if (export) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (export) "text/plain" else "*/*")
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "ASA-reminder-texts.txt")
        // If no app can handle the picker intent, the error appears in status instead of crashing.
        runCatching { startActivityForResult(intent, if (export) 441 else 442) }
            .onFailure { status.text = "انتخابگر فایل در دسترس نیست." }
    }

    /**
     * The new text is saved as a one-item list with append true, and the same after-show button
     * pattern keeps the dialog open when saving fails.
     */
    private fun addText() {
        if (busy) return
        val layout = Ui.column(this, 18)
        val input = EditText(this)
        Ui.input(input)
        input.hint = "متن یادآوری را بنویسید"
        input.setMinLines(3)
        input.setMaxLines(8)
        input.tag = "reminder-text-input"
        Ui.add(layout, input)
        val dialog = GlassDialog(this).setTitle("متن جدید").setView(layout)
            .setPositiveButton("ذخیره", null)
            .setNegativeButton("انصراف", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching { PreAdhanMessages.save(this, listOf(input.text.toString()), true) }
                .onSuccess { updateCount(); status.text = "متن ذخیره شد."; dialog.dismiss() }
                .onFailure { input.error = it.message }
        }
    }

    /**
     * A call made while busy is dropped silently. busy is cleared even when the activity is
     * closing, but the success or failure UI is skipped once it is finishing or destroyed.
     */
    private fun <T> background(message: String, work: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        status.text = message
        worker.execute {
            runCatching(work).also { runOnUiThread {
                busy = false
                if (!isDestroyed && !isFinishing) it.onSuccess(done).onFailure {
                    status.text = it.message ?: "عملیات انجام نشد؛ متن‌های فعلی تغییر نکردند."
                }
            } }
        }
    }

    /**
     * Runs on the UI thread from a dialog button; the status text depends on whether the texts
     * were added or used as a replacement.
     */
    private fun saveImported(texts: List<String>, append: Boolean) {
        runCatching { PreAdhanMessages.save(this, texts, append) }
            .onSuccess {
                updateCount()
                status.text = if (append) "متن‌ها اضافه شدند؛ موارد تکراری دوباره ثبت نشدند."
                else "فهرست متن‌ها جایگزین شد."
            }.onFailure { status.text = it.message }
    }

    @Deprecated("Android document picker compatibility")
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        val uri = data?.data
        // A cancelled picker or a missing URI ends here without any message.
        if (result != RESULT_OK || uri == null) return
        when (request) {
            441 -> background("در حال نوشتن فایل…", {
                val content = PreAdhanMessages.export(this)
                // Mode "wt" truncates the file, so a shorter export leaves no old bytes behind.
                contentResolver.openOutputStream(uri, "wt").use {
                    // A null stream becomes an exception, which background shows in status.
                    val out = requireNotNull(it)
                    out.write(content)
                    out.flush()
                }
            }, { status.text = "فایل متن‌ها و قالب ذخیره شد." })
            442 -> background("در حال بررسی متن‌ها…", {
                contentResolver.openInputStream(uri).use {
                    // The parsed list becomes the input of the done callback below.
                    PreAdhanMessages.parse(PreAdhanMessages.read(requireNotNull(it)))
                }
            }, { texts ->
                val label = Presentation.digits(texts.size.toString(), "fa")
                // The preview shows at most 350 characters of the first text; replacing asks for a
                // second confirmation, while adding does not.
                GlassDialog(this)
                    .setTitle("ورود $label متن")
                    .setMessage("نمونهٔ متن:\n${texts.first().take(350)}\n\nمتن‌های فایل به فهرست فعلی اضافه شوند یا جای آن بگیرند؟")
                    .setPositiveButton("افزودن") { _, _ -> saveImported(texts, true) }
                    .setNeutralButton("جایگزینی") { _, _ ->
                        GlassDialog(this).setTitle("جایگزینی متن‌های فعلی؟")
                            .setMessage("فقط $label متنِ این فایل باقی می‌ماند. تنظیمات دیگر برنامه تغییر نمی‌کند.")
                            .setPositiveButton("جایگزینی") { _, _ -> saveImported(texts, false) }
                            .setNegativeButton("انصراف", null).show()
                    }.setNegativeButton("انصراف", null).show()
            })
        }
    }

    override fun onDestroy() {
        // A job that is already queued can still run, but its UI result is skipped by the
        // isDestroyed check in background.
        worker.shutdown()
        super.onDestroy()
    }
}
