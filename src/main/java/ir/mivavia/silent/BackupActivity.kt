/*
 * Lets the user write a JSON backup through the system save picker or choose a file to restore,
 * all from one screen. The export and import buttons launch document pickers with request codes
 * 401 and 402. onActivityResult sends each picked URI into background(), which does the file work
 * on a single worker thread and hands the result back on the UI thread. A parsed backup is
 * summarised in a confirmation dialog before Backup.restore runs. The busy flag blocks overlapping
 * operations. rollbackExport carries the choice between a normal backup and the pre-restore
 * snapshot across the picker round trip and activity recreation.
 */
package ir.mivavia.silent

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors

class BackupActivity : LocalActivity() {
    /**
     * A single thread, so background jobs run one at a time off the UI thread; onDestroy shuts it
     * down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the main thread: set by background() and cleared in its UI-thread
     * callback.
     */
    private var busy = false
    private lateinit var status: TextView
    /**
     * The save picker's result can arrive in a recreated instance, so this choice is also written
     * to the saved-state bundle.
     */
    private var rollbackExport = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A missing bundle or key gives false, the normal-backup case.
        rollbackExport = state?.getBoolean("rollbackExport") == true
        val root = Ui.column(this)
        val content = Ui.column(this, 18)
        // Height 0 with weight 1 lets the scroll view take all the space left in root.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        Ui.shell(this, root)
        Ui.add(content, DesignV5.header(this, "پشتیبان‌گیری"), topDp = 0)
        Ui.add(content, DesignV5.hero(
            this,
            "اطلاعاتتان همراه شما",
            "ذخیره و انتقال به گوشی دیگر",
            "backup"
        ))
        Ui.add(content, Ui.button(this, "ذخیرهٔ فایل پشتیبان ↓") { export(false) }.apply { tag = "backup-export" })
        Ui.add(content, Ui.button(this, "بازیابی از فایل ↑", Ui.sky) { importBackup() }.apply { tag = "backup-import" })
        val items = Ui.card(this)
        Ui.add(items, Ui.text(this, "داده‌های شامل در پشتیبان", 16f, Ui.ink, true), topDp = 0)
        listOf(
            "یادداشت‌ها و رویدادها",
            "یادآورها",
            "کارت‌ها و پیشرفت لایتنر",
            "پرونده‌های مالی",
            "تنظیمات و نشان‌ها"
        ).forEach {
            Ui.add(items, Ui.text(this, "✓  $it", 13f, 0xff16915e.toInt()), topDp = 10)
        }
        Ui.add(content, items)
        Drawers.add(
            content,
            "موارد فایل انتقال",
            "backup.details"
        ) {
            Ui.add(it, Ui.text(this, "فایل را ذخیره کنید، به گوشی جدید بفرستید و در همین صفحه انتخاب کنید. خلاصهٔ فایل پیش از بازیابی نمایش داده می‌شود.", 13f, Ui.muted))
            Ui.add(it, Ui.text(this, "مجوزهای اندروید، مخاطبان، تایمرهای در حال اجرا، جای ویجت‌های صفحهٔ اصلی، صدای اذان و فونت واردشده منتقل نمی‌شوند. فایل‌های شخصی را در گوشی جدید انتخاب کنید.", 13f, Ui.muted))
            Ui.add(it, Ui.button(this, "دریافت نسخهٔ پیش از بازیابی", Ui.sky) {
                // Offered only when a pre-restore snapshot exists; otherwise a message goes to
                // status.
                if (previous().isFile) export(true) else status.text = "نسخه‌ای برای بازیابی موجود نیست."
            })
        }
        Ui.add(content, Ui.notice(
            this,
            "فایل پشتیبان رمزگذاری نشده است؛ آن را در محل مطمئن نگه دارید.",
            Ui.rose
        ))
        status = Ui.text(this, "", 15f, Ui.accent).apply { tag = "backup-status" }
        Ui.add(content, status)
        Ui.add(content, Ui.button(this, "بررسی دسترسی یادآورها", Ui.sky) { startActivity(Intent(this, ReminderSettingsActivity::class.java)) })
        // Runs only on a fresh start, so recreation does not reopen the picker; any "action" value
        // other than "export" or "import" does nothing.
        if (state == null) when (intent.getStringExtra("action")) { "export" -> export(false); "import" -> importBackup() }
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("rollbackExport", rollbackExport)
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() { worker.shutdown(); super.onDestroy() }

    @Suppress("DEPRECATION")
    private fun export(rollback: Boolean) {
        // Record the kind of export before the picker opens; the 401 result handler reads it back.
        if (busy) return
        rollbackExport = rollback
        // If no app can handle the create-document intent, the exception is caught and a message
        // is shown instead.
        runCatching {
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(
                    Intent.EXTRA_TITLE,
                    if (rollback) "ASA-before-restore.json"
                    else "ASA-backup-${LocalDate.now()}.json"
                ),
            401
        )
        }.onFailure {
            status.text = "انتخابگر ذخیرهٔ فایل در دسترس نیست."
        }
    }

    @Suppress("DEPRECATION")
    private fun importBackup() {
        if (busy) return
        runCatching {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"),
            402
        )
        }.onFailure {
            status.text = "انتخابگر فایل در دسترس نیست."
        }
    }

    // Snapshot of the transferable data kept before the last restore.
    private fun previous() =
        File(createDeviceProtectedStorageContext().filesDir, "before-restore.json")

    @Deprecated("Android document picker compatibility")
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // A cancelled picker gives no data, and the handler leaves here without touching status.
        val uri = data?.data ?: return
        if (result != RESULT_OK) return
        when (request) {
            401 -> {
                // Copied to a local before the lambda, so the worker uses the value present when
                // the result arrived.
                val rollback = rollbackExport
                background(
                    "در حال نوشتن پشتیبان…",
                    {
                        // If the snapshot file is gone, readBytes throws, and background() shows
                        // that as a status message.
                        val bytes = if (rollback) previous().readBytes()
                            else Backup.export(this)
                        // Mode "wt" truncates the target, so overwriting a larger old file leaves
                        // no stale trailing bytes.
                        contentResolver.openOutputStream(uri, "wt")
                            .use { stream ->
                                requireNotNull(stream)
                                stream.write(bytes)
                                stream.flush()
                            }
                        // The byte count goes to the done callback, which divides by 1024 using
                        // integer division, e.g. 3500 bytes shows as 3.
                        bytes.size
                    }
                ) {
                    status.text =
                        "فایل پشتیبان با موفقیت ذخیره شد (${L.num(this, it / 1024)} کیلوبایت)."
                }
            }
            402 -> background(
                "در حال بررسی فایل…",
                {
                    contentResolver.openInputStream(uri).use { input ->
                        requireNotNull(input)
                        // Reading and parsing stay on the worker thread; a bad file fails here,
                        // before anything is replaced.
                        Backup.parse(Backup.read(input))
                    }
                }
            ) { prepared ->
                val date = Instant.ofEpochMilli(prepared.created)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                val summary = "تاریخ: $date\n" +
                    "یادداشت‌ها: ${prepared.notes}\n" +
                    "یادآورها: ${prepared.reminders}\n" +
                    "پرونده‌های محاسبه: ${prepared.calculations}\n\n" +
                    "اطلاعات قابل انتقال فعلی جایگزین می‌شود. پیش از جایگزینی، نسخهٔ فعلی در همین صفحه نگه داشته می‌شود."
                status.text = "فایل معتبر است؛ خلاصه را بررسی کنید."
                GlassDialog(this)
                    .setTitle("بازیابی این پشتیبان؟")
                    .setMessage(L.num(this, summary))
                    .setPositiveButton("بازیابی") { _, _ ->
                        runCatching { Backup.restore(this, prepared) }
                            .onSuccess { status.text = it }
                            .onFailure {
                                status.text =
                                    it.message ?: "بازیابی انجام نشد."
                            }
                    }
                    .setNegativeButton("انصراف", null)
                    .show()
            }
        }
    }

    /**
     * Runs work on the worker thread, then calls done with its result on the UI thread. It does
     * nothing while another job is pending.
     */
    private fun <T> background(message: String, work: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        status.text = message
        worker.execute {
            // Any exception from work is captured, so the worker thread never throws and the
            // result always comes back to the UI thread.
            val result = runCatching(work)
            runOnUiThread {
                // busy is cleared before the lifecycle check, so the flag is reset even when the
                // result is dropped.
                busy = false
                // A finishing or destroyed activity gets no view updates.
                if (isDestroyed || isFinishing) return@runOnUiThread
                result.onSuccess(done).onFailure { status.text = it.message ?: "عملیات انجام نشد؛ اطلاعات فعلی تغییر نکرده است." }
            }
        }
    }
}
