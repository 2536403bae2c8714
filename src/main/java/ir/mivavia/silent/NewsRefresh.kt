/*
 * Keeps one periodic JobScheduler job, ID 940, in step with the news preferences. minutes and
 * enabled read the stored interval and flags. schedule cancels the job when news is off, or else
 * creates it. settings writes both preferences from a dialog and then calls schedule, which shows
 * a toast if scheduling fails.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object NewsRefresh {
    const val ID = 940
    val intervals = listOf(15, 30, 60, 120)

    /**
     * Any stored value not in intervals falls back to 30.
     */
    fun minutes(c: Context): Int =
        ir.mivavia.silent.Store(c).prefs.getInt("news.interval", 30).takeIf { it in intervals }
            ?: 30

    /**
     * Both online news and auto refresh must be on, and auto defaults to true.
     */
    fun enabled(c: Context): Boolean = ir.mivavia.silent.Store(c).prefs.let {
        it.getBoolean("online.news", false) && it.getBoolean("news.auto", true)
    }

    fun schedule(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        if (!enabled(c)) {
            scheduler.cancel(ID)
            return
        }
        val millis = minutes(c) * 60_000L
        val existing = scheduler.getPendingJob(ID)
        // Leaves a matching pending job alone, so its period does not restart on every call.
        if (existing != null && existing.intervalMillis == millis) return
        val info = JobInfo.Builder(ID, ComponentName(c, NewsRefreshService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresBatteryNotLow(true)
            .setPersisted(true).setPeriodic(millis).build()
        // Throws IllegalStateException when the scheduler rejects the job. settings turns that
        // into a toast.
        check(scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS) { "زمان‌بندی خبر انجام نشد" }
    }

    fun settings(a: android.app.Activity, changed: () -> Unit) {
        val p = ir.mivavia.silent.Store(a).prefs
        val box = Ui.column(a, 16)
        val auto = Ui.toggle(a, "دریافت خودکار خبر", enabled(a))
        Ui.add(box, auto, bottom = 0)
        Ui.add(box, Ui.text(a, "فاصلهٔ به‌روزرسانی به دقیقه", 15f, Ui.ink, true))
        val values = intervals.map { "${L.num(a, it)} ${L.tr(a, "دقیقه")}" }
        val choice = Ui.selector(a, values)
        // minutes always returns a member of intervals, so indexOf is never -1 here.
        choice.setSelection(intervals.indexOf(minutes(a))); Ui.add(box, choice)
        Ui.add(box, Ui.text(a, "با فعال‌کردن، برنامه در پس‌زمینه به منابع خبری انتخاب‌شده متصل می‌شود. در حالت ذخیرهٔ باتری یا قطع اینترنت، دریافت ممکن است دیرتر انجام شود.", 13f, Ui.muted))
        GlassDialog(a).setTitle("تنظیمات خبر").setView(box)
            .setPositiveButton("ذخیره") { _, _ ->
                p.edit().putBoolean("news.auto", auto.isChecked)
                    .putInt("news.interval", intervals[choice.selectedItemPosition])
                    .apply { if (auto.isChecked) putBoolean("online.news", true) }.commit()
                runCatching { schedule(a) }.onFailure { L.toast(a, it.message ?: "زمان‌بندی خبر انجام نشد") }
                changed()
            }.setNegativeButton("انصراف", null).show()
    }
}
