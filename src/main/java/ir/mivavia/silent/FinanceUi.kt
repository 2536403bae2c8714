/*
 * Shows a saved calculation, given as a JSONObject, in a read-only scrolling dialog. It rebuilds
 * the result with Finance.calculateRecord and pairs each input item with the record detail at the
 * same index. It then adds any reminder whose id is derived from the calculation id. When the
 * total is positive, it offers a button that opens DuesActivity for that calculation. Views are
 * added to one column in display order, and that column is wrapped in a ScrollView for the dialog.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Intent
import android.widget.ScrollView
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

object FinanceUi {
    fun details(activity: Activity, calc: JSONObject) {
        val root = Ui.column(activity, 16)
        val kind = calc.getString("kind")
        val total = calc.getString("total")
        val currency = calc.getString("currency")
        // The record is recomputed here rather than read from the saved JSON. Its details array
        // must line up with items by index, or the loop's getJSONObject throws.
        val record = Finance.calculateRecord(calc)
        addTitle(root, activity, calc)
        Ui.add(root, Ui.text(activity, "جمع $kind: ${FinanceNumbers.display(total)} $currency", 22f, Ui.accent, true))
        // The reference field is an index into Finance.references. The day field is an epoch-day
        // count, turned into a LocalDate before it is formatted.
        Ui.add(root, Ui.text(activity, Finance.references[calc.getInt("reference")] + "\n" + calc.optString("refNote") + "\n" + Presentation.orderedDate(Presentation.date(LocalDate.ofEpochDay(calc.getLong("day")), "solar", false, "fa")), 14f, Ui.muted))
        if (calc.getString("rule") == "2026-10-09.1") Ui.add(root, Ui.text(activity, "این پرونده مبلغ ثبت‌شده را نشان می‌دهد. برای محاسبهٔ مبلغ با اقلام و مرجع دلخواه، «محاسبهٔ جدید» را انتخاب کنید.", 13f, Ui.muted))

        val items = calc.getJSONArray("items")
        val details = record.getJSONArray("details")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val detail = details.getJSONObject(index)
            val type = item.getString("type")
            // Units are chosen in this order: the first kind, and manual or trade items, use the
            // currency; otherwise crops, then livestock, then the fallback unit. For example, a
            // crop item under the other kind shows kilograms.
            val unit = if (kind == "خمس" || type in setOf("manual", "trade")) currency
            else if (type in Finance.crops) "کیلوگرم"
            else if (type in Finance.livestock) "رأس" else "مثقال صیرفی"
            Ui.add(root, Ui.text(activity,
                "${item.getString("label")}: ${FinanceNumbers.display(item.getString("value"))} $unit\n" +
                    FinanceNumbers.digits(detail.getString("quantity")) +
                    (if (kind == "زکات") "\nزکات: ${FinanceNumbers.display(detail.getString("amount"))} $currency" else "") +
                    (if (item.optString("note").isNotBlank()) "\n${item.getString("note")}" else ""), 15f))
        }
        if (kind == "خمس") Ui.add(root, Ui.text(activity, "دارایی\u0650 قابل محاسبه: ${FinanceNumbers.display(record.getString("assets"))}\nبدهی\u0650 کم\u200cشده: ${FinanceNumbers.display(record.getString("deductions"))}\nمبلغ معاف: ${FinanceNumbers.display(record.getString("exempt"))}", 14f, Ui.muted))
        // This compares the record's own exact and total strings, so the rounding notice appears
        // only when they differ.
        if (record.getString("exact") != record.getString("total")) {
            Ui.add(root, Ui.text(activity, "مبلغ نهایی به واحد کامل رو به بالا گرد شده است.", 12f, Ui.muted))
        }

        // Only the first reminder whose id matches this calculation is used.
        val reminder = Reminders(activity).items().firstOrNull { it.id == "finance-${calc.getString("id")}" }
        if (reminder != null) Ui.add(root, Ui.text(activity, if (reminder.status == "done") "پرداخت / بررسی ثبت شده است" else "یادآور این محاسبه ثبت شده است", 14f, Ui.accent))

        // A zero or negative total shows no reminder button. The label changes to edit when a
        // reminder already exists.
        if (FinanceMath.number(total) > BigDecimal.ZERO) {
            Ui.add(root, Ui.button(activity, if (reminder == null) "یادآوری پرداخت" else "ویرایش یادآور") {
                activity.startActivity(Intent(activity, DuesActivity::class.java).putExtra("calculationId", calc.getString("id")))
            })
        }
        Ui.add(root, Ui.text(activity, "برای سال بعد، دارایی‌ها را دوباره حساب کنید.", 13f, Ui.muted))
        GlassDialog(activity).setTitle("محاسبهٔ ذخیره‌شده").setView(ScrollView(activity).apply { addView(root) }).setPositiveButton("بستن", null).show()
    }

    // The title is added with no bottom spacing so the total sits right under it.
    private fun addTitle(root: android.widget.LinearLayout, activity: Activity, calc: JSONObject) {
        Ui.add(root, Ui.text(activity, calc.getString("title"), 22f, Ui.ink, true), bottom = 0)
    }
}
