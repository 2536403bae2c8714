/*
 * Builds a screen for two kinds of religious dues: calculator cards that open FinanceActivity,
 * saved calculations, payment reminders that have a Dues record, payment history and a searchable
 * message catalog. render() throws away and rebuilds the whole view tree, and it runs on create,
 * on resume and after every save or delete. Intent extras choose a starting action.
 * "calculationId" and "editId" open the reminder editor, and "newKind" forwards to
 * FinanceActivity. The edit() dialog saves through Dues.save with an id made from the
 * calculation's id, the old reminder's id or a fresh UUID.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import org.json.JSONObject

class DuesActivity : LocalActivity() {
    /**
     * Column inside the scroll view, replaced on every render(). The dialog builders use their own
     * local box, which shadows this field.
     */
    private lateinit var box: LinearLayout
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        render()
        val id = intent.getStringExtra("calculationId")
        if (id != null) {
            // Each extra is removed once it has been read, so a later read of this intent does not
            // find it and open the editor again.
            intent.removeExtra("calculationId")
            Finance.records(this).firstOrNull { it.getString("id") == id }?.let {
                val reminder = Reminders(this).items().firstOrNull { item -> item.id == "finance-$id" }
                edit(reminder, calculation = it)
            }
        }
        val editId = intent.getStringExtra("editId")
        if (editId != null) { intent.removeExtra("editId"); edit(Reminders(this).items().firstOrNull { it.id == editId }); return }
    }

    override fun onPostCreate(state: Bundle?) {
        super.onPostCreate(state)
        val kind = intent.getStringExtra("newKind")
        if (kind != null) {
            // If no day extra is present, the default is today's epoch day from CalendarData.
            val day = intent.getLongExtra("day", CalendarData(this).today().toEpochDay())
            intent.removeExtra("newKind")
            startActivity(Intent(this, FinanceActivity::class.java).putExtra("kind", kind).putExtra("day", day))
        }
    }

    /**
     * Rebuilding on resume shows changes made in FinanceActivity or the settings screen. On first
     * launch this means render() runs twice, once in onCreate and once here.
     */
    override fun onResume() { super.onResume(); render() }
    fun render() {
        val root = Ui.column(this); box = Ui.column(this, 20); root.addView(ScrollView(this).apply { addView(box) }); Ui.shell(this, root)
        Ui.add(box, DesignV5.header(this, "خمس و زکات"), top = 0); val actions = DesignV5.row(this)
        // The index i picks the tag, icon, palette colours and subtitle. Index 0 is the first kind
        // and index 1 the second.
        listOf("خمس", "زکات").forEachIndexed { i, kind ->
            val card = Ui.card(this).apply { minimumHeight = Ui.dp(context, 180); isClickable = true; tag = if(i == 0) "khums-calculator" else "zakat-calculator"; setOnClickListener { startActivity(Intent(this@DuesActivity, FinanceActivity::class.java).putExtra("kind", kind)) } }
            Ui.add(card, Ui.icon(this, if (i==0) "wallet" else "leaf", DesignV5.colors[i]).apply { background = Ui.shape(Ui.tone(DesignV5.pastels[i]), 30f); setPadding(20,20,20,20) }, 60, 0)
            Ui.add(card, Ui.text(this, "محاسبهٔ $kind", 17f, Ui.ink, true).apply { gravity = Gravity.CENTER }, top = 12)
            Ui.add(card, Ui.text(this, if (i == 0) "درآمد و دارایی‌ها" else "محصولات، طلا و نقره، دام", 12f, Ui.muted).apply { gravity = Gravity.CENTER }, top = 5)
            Ui.add(card, Ui.text(this, "‹", 22f, Ui.accent).apply { gravity = Gravity.CENTER }, top = 8)
            // Width 0 with weight 1 splits the row evenly between the cards, and -2 is
            // WRAP_CONTENT. Only the second card gets a start margin.
            actions.addView(card, LinearLayout.LayoutParams(0,-2,1f).apply { if (i > 0) marginStart = Ui.dp(this@DuesActivity, 8) })
        }
        Ui.add(box, actions)
        Ui.add(box, DesignV5.section(this, "یادآورهای پرداخت", "＋ یادآور") { edit(null) })
        Drawers.add(box, "محاسبات ذخیره‌شده", "finance.history") { body ->
            val records = Finance.records(this)
            if (records.isEmpty()) Ui.add(body, Ui.text(this, "هنوز محاسبه‌ای ذخیره نشده است.", 14f, Ui.muted))
            // Walks the stored list backwards, so the record stored last appears at the top.
            records.asReversed().forEach { record ->
                val card = Ui.card(this)
                Ui.add(card, Ui.text(this, "${record.getString("title")} • ${record.getString("kind")}", 18f, Ui.ink, true), top = 0)
                Ui.add(card, Ui.text(this, "${FinanceNumbers.display(record.getString("total"))} ${record.getString("currency")}", 20f, Ui.accent))
                Ui.add(card, Ui.button(this, "جزئیات و یادآوری", Ui.sky) { FinanceUi.details(this, record) })
                Ui.add(card, Ui.button(this, "حذف محاسبه", Ui.rose) {
                    GlassDialog(this).setTitle("حذف محاسبه و یادآور آن؟")
                        .setPositiveButton("حذف") { _, _ -> Finance.delete(this, record.getString("id")); render() }
                        .setNegativeButton("انصراف", null).show()
                }); Ui.add(body, card)
            }
        }
        val due = Reminders(this).items().filter { Dues.read(this, it.id) != null }.sortedBy { it.due }
        if (due.isEmpty()) Ui.add(box, Ui.text(this, "هنوز یادآور پرداختی ثبت نشده است.", 15f, Ui.muted))
        due.forEach { reminder ->
            val info = Dues.read(this, reminder.id)!!; val card = Ui.card(this)
            Ui.add(card, Ui.text(this, info.kind, 18f, Ui.accent, true), top = 0)
            Ui.add(card, Ui.text(this, Dues.formatted(this, info), 24f, Ui.ink, true))
            // The due time is read in the reminder's own saved zone. The time is passed as minutes
            // since midnight, so 14:30 becomes 14*60+30 = 870.
            val dueTime = Instant.ofEpochMilli(reminder.due).atZone(ZoneId.of(reminder.zone))
            Ui.add(card, Ui.text(this, "${Presentation.orderedDate(Presentation.date(dueTime.toLocalDate(), "solar", true, L.code(this)))} • ${Presentation.time(dueTime.hour*60+dueTime.minute, L.code(this))}", 13f, Ui.muted))
            // Any status other than "done" or "due" shows the active label.
            Ui.add(card, Ui.text(this, when(reminder.status){ "done" -> "انجام‌شده"; "due" -> "زمان یادآوری رسیده است"; else -> "یادآور فعال" }, 13f, Ui.accent))
            if (info.note.isNotBlank()) Ui.add(card, Ui.text(this, "").apply { tag = "user-content"; text = info.note })
            // The before-payment step is offered only while the reminder is not done.
            if (reminder.status != "done") Ui.add(card, Ui.button(this, "پیش از پرداخت") { beforePayment(reminder) })
            LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }.also { row -> row.addView(Ui.button(this, "ویرایش", Ui.sky) { edit(reminder) }, LinearLayout.LayoutParams(0,-2,1f)); row.addView(Ui.button(this, "حذف", Ui.rose) { GlassDialog(this).setTitle("حذف یادآور پرداخت؟").setPositiveButton("حذف") { _,_ -> Reminders(this).delete(reminder.id); render() }.setNegativeButton("انصراف", null).show() }, LinearLayout.LayoutParams(0,-2,1f)); Ui.add(card, row) }
            Ui.add(box, card)
        }
        Drawers.add(box, "سوابق پرداخت ثبت‌شده", "dues.history") { out ->
            val history = Dues.history(this)
            if (history.length() == 0) Ui.add(out, Ui.text(this, "هنوز پرداختی ثبت نشده است.", 14f, Ui.muted))
            // Loops from the last index down to 0, so the entry appended last is shown first.
            // Dates use the current CalendarData zone, unlike reminders, which use their saved
            // zone. The DueRecord is built with an empty note only so it can be passed to
            // Dues.formatted.
            for (index in history.length() -1 downTo 0) { val item = history.getJSONObject(index); val date = Instant.ofEpochMilli(item.getLong("at")).atZone(CalendarData(this).zone()).toLocalDate(); Ui.add(out, Ui.notice(this, "${item.getString("kind")} • ${Dues.formatted(this, DueRecord(item.getString("kind"), item.getString("amount"), item.getString("currency"), ""))}\n${Presentation.orderedDate(Presentation.date(date, "solar", false, L.code(this)))}")) }
        }
        Ui.add(box, Ui.button(this, "پیام‌های نیکوکاری و منابع", Ui.sky) { catalog() })
        Ui.add(box, Ui.button(this, "تنظیمات یادآوری", Ui.sky) { startActivity(Intent(this, ReminderSettingsActivity::class.java)) })
    }

    private fun beforePayment(reminder: Reminder) {
        // Returns without a dialog if the reminder has no Dues record.
        val box = Ui.column(this, 16); val due = Dues.read(this, reminder.id) ?: return
        Ui.add(box, Ui.text(this, "${due.kind} • ${Dues.formatted(this, due)}", 20f, Ui.accent, true), top = 0); DuesUi.message(box, reminder)
        GlassDialog(this).setTitle("پیش از پرداخت").setView(ScrollView(this).apply{addView(box)})
            .setPositiveButton("پرداخت انجام شد") { _,_ -> if (runCatching { Dues.paid(this, reminder) }.isFailure) L.toast(this, "ثبت پرداخت انجام نشد"); render() }
            .setNegativeButton("هنوز پرداخت نکرده‌ام", null).show() }

    /**
     * Handles three cases. A calculation prefills the form and locks it, an old reminder is
     * edited, or null creates a new reminder. When both a calculation and an old reminder are
     * given, the calculation's values win.
     */
    private fun edit(old: Reminder?, newKind: String? = null, newDay: LocalDate? = null, calculation: JSONObject? = null) {
        val before = when {
            calculation != null -> DueRecord(calculation.getString("kind"), calculation.getString("total"), calculation.getString("currency"), "بازبینی محاسبه: ${calculation.getString("title")}")
            old != null -> Dues.read(this, old.id)
            else -> null
        }
        // An edited reminder keeps its saved zone, so its wall-clock time does not move. New
        // reminders use the current calendar zone.
        val zone = old?.zone?.let(ZoneId::of) ?: CalendarData(this).zone()
        // The default time comes from the old due time, else newDay at 09:00, else this moment
        // tomorrow.
        val defaultTime = old?.due?.let { Instant.ofEpochMilli(it).atZone(zone) }
            ?: newDay?.atTime(9, 0)?.atZone(zone) ?: ZonedDateTime.now(zone).plusDays(1)
        val box = Ui.column(this, 16)
        val kindBox = Ui.selector(this, listOf("خمس", "زکات"))
        // Index 1 is chosen only when the kind equals the second label. Null or any other value
        // falls back to 0.
        kindBox.setSelection(if ((before?.kind ?: newKind) == "زکات") 1 else 0); Ui.add(box, kindBox, top = 0)
        val amount = EditText(this).apply {
            hint = L.tr(context, "مبلغ")
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(24))
            before?.let { setText(it.amount) }
        }.also(Ui::input); FinanceNumbers.attach(amount, false); Ui.add(box, amount)
        // In calculation mode the amount, currency and kind are locked to the calculation. Only
        // the note, time, repeat and lock-screen toggle stay editable.
        if (calculation != null) amount.isEnabled = false
        val currency = Ui.selector(this, listOf("تومان", "ریال")); currency.setSelection(if (before?.currency == "ریال") 1 else 0)
        Ui.add(box, currency); if (calculation != null) { currency.isEnabled = false; kindBox.isEnabled = false }
        val note = EditText(this).apply { hint = L.tr(context, "یادداشت اختیاری"); filters = arrayOf(InputFilter.LengthFilter(500)); setText(before?.note.orEmpty()) }.also(Ui::input); Ui.add(box, note)
        Ui.add(box, Ui.text(this, "زمان یادآوری پیش از پرداخت", 16f, Ui.ink, true))
        val date = DateWheels(this, defaultTime.toLocalDate()); val time = TimeWheels(this, defaultTime.hour, defaultTime.minute)
        Ui.add(box, date.view); Ui.add(box, time.view)
        val repeatKinds = listOf("none", "monthly", "yearly"); val repeat = Ui.selector(this, listOf("یک‌بار", "هر ماه شمسی", "هر سال شمسی"))
        // indexOf returns -1 for an unknown repeat value. coerceAtLeast turns that into 0, which
        // is "none".
        repeat.setSelection(repeatKinds.indexOf(old?.repeat ?: "none").coerceAtLeast(0)); Ui.add(box, repeat)
        val privacy = Ui.toggle(this, "نمایش مبلغ روی صفحهٔ قفل", old?.lockScreen ?: false); Ui.add(box, privacy)
        val error = Ui.text(this, "", 13f, -3453082); Ui.add(box, error)
        val dialog = GlassDialog(this).setTitle(if (old == null) "یادآور خمس و زکات" else "ویرایش یادآور پرداخت")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Any exception, from amount parsing, the past-time check or saving, lands in
                // onFailure. Its message goes into the error text and the dialog stays open.
                runCatching {
                    val parsedAmount = Dues.amount(amount.text.toString())
                    val due = date.date().atTime(time.hour(), time.minute()).atZone(zone).toInstant().toEpochMilli()
                    // A due time equal to the current millisecond is also rejected, because the
                    // check uses <=.
                    if (due <= System.currentTimeMillis()) throw IllegalArgumentException("تاریخ و ساعت آینده را انتخاب کنید.")
                    // A calculation always maps to "finance-<calculation id>", the key onCreate
                    // looks up. Otherwise the old id is kept, or a new "dues-<uuid>" is made.
                    val id = if (calculation != null) "finance-${calculation.getString("id")}" else old?.id ?: "dues-${UUID.randomUUID()}"
                    val kind = if (kindBox.selectedItemPosition == 0) "خمس" else "زکات"
                    val payment = DueRecord(
                        kind, parsedAmount,
                        if (currency.selectedItemPosition == 0) "تومان" else "ریال", note.text.toString()
                    )
                    val title = (if (calculation != null) "بازبینی و پرداخت " else "یادآور پرداخت ") + kind
                    // The repeat spinner position indexes repeatKinds directly, so the labels and
                    // repeatKinds must stay in the same order.
                    Dues.save(this, id, payment, Reminder(id, title, due, repeatKinds[repeat.selectedItemPosition],
                        zone.id, lockScreen = privacy.isChecked))
                    dialog.dismiss(); render()
                    // Runs after the dialog is dismissed and the screen rebuilt. When the
                    // notifications call returns false, the settings screen is opened.
                    if (!Reminders(this).notifications(privacy.isChecked)) startActivity(Intent(this, ReminderSettingsActivity::class.java))
                }.onFailure { error.text = it.message ?: L.tr(this, "ثبت یادآور انجام نشد") }
            }
        }
        dialog.show()
    }
    private fun catalog() {
        val box = Ui.column(this, 16); val search = EditText(this).apply { hint = L.tr(context, "جست‌وجو در پیام‌ها") }.also(Ui::input); Ui.add(box, search, top = 0); val list = Ui.column(this); Ui.add(box, list)
        // Clears the list and adds it again from Dues.messages. A blank query shows every message,
        // and otherwise the match is a case-sensitive substring test.
        fun show() { list.removeAllViews(); Dues.messages(this).filter { search.text.isBlank() || it.text.contains(search.text.toString()) }.forEach { Ui.add(list, Ui.menu(this, it.text, "برداشت ساده از حدیث • متن و منبع", "book") { DuesUi.source(this, it) }) } }
        // Only onTextChanged does any work, refiltering on every keystroke. The trailing show()
        // fills the list before the first keystroke.
        search.addTextChangedListener(object : TextWatcher { override fun afterTextChanged(editable: Editable?) {}; override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { show() } }); show()
        GlassDialog(this).setTitle("پیام‌های نیکوکاری").setView(ScrollView(this).apply { addView(box) }).setPositiveButton("بستن", null).show()
    }
}
