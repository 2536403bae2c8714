/*
 * Builds a scrollable screen for editing the reminder schedule of one Leitner box, chosen by the
 * "box" intent extra, and saves it. render reads the box, fills toggles, a mode spinner and text
 * fields from it, and hooks the spinner to renderVisibility so only the fields for the chosen mode
 * are shown. The save button reads the box again and builds an updated copy. Fields that the
 * chosen mode does not use keep their stored values. The copy is written, alarms are rescheduled,
 * and the status line shows the next reminder time, a warning or an error.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class LeitnerSettingsActivity : LocalActivity() {
    override fun onCreate(state: Bundle?) { super.onCreate(state); render() }
    private fun render() {
        // If no stored box has the id from the "box" extra, the activity finishes before building
        // any view.
        val box = Leitner.read(this).firstOrNull { it.id == intent.getStringExtra("box") } ?: run { finish(); return }
        val panel = Ui.column(this, 18); Ui.add(panel, DesignV5.header(this, "یادآوری جعبه"), bottom = 0); Ui.add(panel, DesignV5.hero(this, box.name, "زمان و روش مرور کارت‌ها", "book"))
        val enabled = Ui.toggle(this, "فعال بودن یادآوری این جعبه", box.enabled); Ui.add(panel, enabled)
        val mode = Ui.selector(this, listOf("با فاصلهٔ زمانی", "در ساعت‌های مشخص", "زمان تصادفی در بازهٔ روز"))
        // Spinner positions 0, 1 and 2 stand for "interval", "fixed" and "random". The save
        // handler uses the same order, and renderVisibility treats 1 as fixed.
        mode.setSelection(listOf("interval", "fixed", "random").indexOf(box.mode))
        mode.tag = "study-schedule-mode"
        Ui.add(panel, mode)
        // Numbers are shown in Persian digits, and digitsValue turns them back into an Int on
        // save.
        val number = renderField(this, panel, "چند بار در روز؟ (۱ تا ۲۴)", Presentation.digits(box.count.toString(), "fa"), "study-count")
        val minutes = renderField(this, panel, "فاصلهٔ هر یادآوری • دقیقه (۴ ساعت = ۲۴۰)", Presentation.digits(box.interval.toString(), "fa"), "study-interval")
        val start = renderField(this, panel, "از ساعت", LeitnerPlan.time(box.start), "study-start")
        val end = renderField(this, panel, "تا ساعت", LeitnerPlan.time(box.end), "study-end")
        val exact = renderField(this, panel, "ساعت‌ها با ویرگول جدا شوند؛ مثلاً ۰۸:۰۰، ۱۲:۰۰، ۱۸:۰۰", box.times.joinToString("، ", transform = LeitnerPlan::time), "study-times")
        val shuffle = Ui.toggle(this, "نمایش کارت‌ها به ترتیب تصادفی", box.random); Ui.add(panel, shuffle)
        Ui.add(panel, Ui.text(this, "از میان کارت‌های آمادهٔ مرور انتخاب می‌شود؛ تا پایان یک دور، کارت تکرار نمی‌شود. این گزینه مستقل از تصادفی بودن ساعت‌هاست.", 14f, Ui.muted))
        val lock = Ui.toggle(this, "نمایش روی صفحهٔ قفل", box.lock); Ui.add(panel, lock)
        // The picker's selected position is used as an index into ReminderSounds.all when saving.
        val sound = ReminderSounds.picker(panel, "study.sound", box.sound, false)
        val status = Ui.text(this, "", 15f, Ui.accent); Ui.add(panel, status)
        mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) = renderVisibility(mode, exact, minutes, number, start, end); override fun onNothingSelected(parent: AdapterView<*>?) = Unit }
        // Called once directly so the fields match the stored mode before any selection callback
        // runs.
        renderVisibility(mode, exact, minutes, number, start, end)
        Ui.add(panel, Ui.button(this, "ذخیرهٔ زمان‌بندی") {
            runCatching {
                val selected = listOf("interval", "fixed", "random")[mode.selectedItemPosition]
                // The box is read again at click time, so the copy starts from what is stored now,
                // not from the box captured when the screen was built.
                val current = Leitner.read(this).first { it.id == box.id }
                // Fixed mode keeps the stored count, start and end, and takes times from the exact
                // field. The other modes take count, start and end from their fields, and only
                // interval mode reads minutes. Times split on ASCII or Persian commas and
                // semicolons, and duplicates are removed. So "۱۸:۰۰، ۰۸:۰۰، ۰۸:۰۰" becomes two
                // times in ascending order. A new seed is drawn only when reminders go from off to
                // on, and the bag is cleared when the shuffle setting changes. Any parse exception
                // ends the block and reaches onFailure.
                val updated = current.copy(enabled = enabled.isChecked, mode = selected, count = if (selected == "fixed") current.count else digitsValue(number.second), interval = if (selected == "interval") digitsValue(minutes.second) else current.interval, start = if (selected == "fixed") current.start else LeitnerPlan.parseTime(start.second.text.toString()), end = if (selected == "fixed") current.end else LeitnerPlan.parseTime(end.second.text.toString()), times = if (selected == "fixed") exact.second.text.toString().split(',', '،', ';', '؛').map(LeitnerPlan::parseTime).distinct().sorted() else current.times, random = shuffle.isChecked, lock = lock.isChecked, sound = ReminderSounds.all[sound.selectedItemPosition].id, seed = if (enabled.isChecked && !current.enabled) SecureRandom().nextLong() else current.seed, bag = if (current.random != shuffle.isChecked) emptyList() else current.bag)
                // The box is written before rescheduling so the alarms are built from the saved
                // values.
                Leitner.update(this, updated); LeitnerAlarm.reschedule(this, force = true)
                // If next is null while the box is enabled, the !! below throws. onFailure then
                // shows the exception's message, or the fallback text when it has none.
                val next = LeitnerPlan.next(updated, System.currentTimeMillis(), ZoneId.systemDefault())
                status.text = when {
                    !updated.enabled -> "ذخیره شد؛ یادآوری این جعبه خاموش است."
                    !CombinedContent.exact(this) -> "ذخیره شد؛ برای اجرا، اجازهٔ زمان‌بندی دقیق را فعال کنید."
                    // A stored "leitner.error" preference takes priority over the success message.
                    Store(this).prefs.contains("leitner.error") -> Store(this).prefs.getString("leitner.error", "")
                    else -> "ذخیره شد. یادآوری بعدی: ${Presentation.digits(Instant.ofEpochMilli(next!!).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")), "fa")}"
                }
            }.onFailure { status.text = it.message ?: "عدد یا ساعت واردشده معتبر نیست." }
        }.also { it.tag = "study-schedule-save" })
        Ui.add(panel, Ui.notice(this, "زمان‌ها طبق ساعت محلی گوشی اجرا می‌شوند. اگر همهٔ کارت‌ها مرور شده باشند، تا موعد بعدی کارتی اعلام نمی‌شود. کارت‌های شخصی ممکن است روی صفحهٔ قفل دیده شوند.", Ui.sky))
        AlarmScreen.controls(panel)
        Ui.add(panel, Ui.button(this, "مجوز زمان‌بندی و صدای یادآوری", Ui.sky) { startActivity(Intent(this, ReminderSettingsActivity::class.java)) })
        Ui.shell(this, ScrollView(this).apply { addView(panel) })
    }
    // Maps any Unicode digit (e.g. Persian) to its ASCII form before parsing.
    private fun digitsValue(input: EditText): Int = input.text.toString().map { Character.digit(it, 10).takeIf { value -> value >= 0 }?.toString() ?: it.toString() }.joinToString("").trim().toInt()
    /**
     * Returns the row and the input together, so callers can hide the whole row and read the text.
     */
    private fun renderField(context: Context, body: LinearLayout, label: String, value: String, key: String): Pair<LinearLayout, EditText> {
        val row = Ui.column(context); Ui.add(row, Ui.text(context, label, 16f))
        val input = EditText(context).apply { Ui.input(this); setSingleLine(); setText(value); tag = key }
        Ui.add(row, input)
        Ui.add(body, row); return row to input
    }
    /**
     * Position 1 shows only the exact-times row. Position 0 also shows minutes. Positions 0 and 2
     * both show count, start and end.
     */
    private fun renderVisibility(mode: Spinner, exact: Pair<LinearLayout, EditText>, minutes: Pair<LinearLayout, EditText>, number: Pair<LinearLayout, EditText>, start: Pair<LinearLayout, EditText>, end: Pair<LinearLayout, EditText>) {
        val selected = mode.selectedItemPosition
        exact.first.visibility = if (selected == 1) android.view.View.VISIBLE else android.view.View.GONE
        minutes.first.visibility = if (selected == 0) android.view.View.VISIBLE else android.view.View.GONE
        listOf(number, start, end).forEach { it.first.visibility = if (selected == 1) android.view.View.GONE else android.view.View.VISIBLE }
    }
}
