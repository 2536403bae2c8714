/*
 * Builds a screen for entering, calculating and saving one khums or zakat record, with the
 * record's entries kept as a JSON array. onCreate restores the kind and any draft, then render
 * builds the page and wires the reference and currency spinners. refresh recomputes the total
 * through Finance.calculate and redraws the item cards. editItem opens a dialog whose form comes
 * from showFields, and save stores the result. All of these mutate the shared items array in
 * place, and the dirty flag decides whether onPause writes a draft.
 */
package ir.mivavia.silent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kind, reference, unit, items and the optional title, note and day travel together as one JSON
 * draft, so a new field has to be added both to capture and to the restore block in onCreate.
 */
class FinanceActivity : LocalActivity() {
    /**
     * It also suffixes the draft and drawer keys, so each of the two kinds keeps its own draft.
     */
    internal var kind = "خمس"
    /**
     * Zero means no reference is chosen; the add button refuses to open the item dialog until it
     * changes.
     */
    internal var reference = 0
    internal var unit = "تومان"
    /**
     * Its order must match the "details" array of Finance.calculate, because refresh reads both by
     * the same index.
     */
    internal var items = JSONArray()
    private var title = ""
    private var refNote = ""
    private var day = LocalDate.now()
    /**
     * onPause writes a draft only when this is true or items is non-empty; save clears it.
     */
    internal var dirty = false
    private lateinit var rows: LinearLayout
    private lateinit var result: TextView
    internal lateinit var guide: TextView
    private lateinit var titleField: EditText
    private lateinit var noteField: EditText
    private lateinit var dates: DateWheels

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Saved state takes precedence over the intent extra, so a recreated screen keeps its
        // kind; any other value falls back to the default.
        kind = state?.getString("kind") ?: intent.getStringExtra("kind") ?: "خمس"
        if (kind !in listOf("خمس", "زکات")) kind = "خمس"
        // The same order applies to the draft: the bundle copy first, then the stored draft for
        // this kind.
        val draft = state?.getString("draft")
            ?: Store(this).prefs.getString("finance.draft.$kind", null)
        // If the text isn't JSON or has no "items" array, the block stops and nothing is applied;
        // the remaining keys use opt reads, so missing ones fall back to defaults.
        runCatching {
            if (draft != null) {
                val value = JSONObject(draft)
                items = value.getJSONArray("items")
                reference = value.optInt("reference")
                unit = value.optString("currency", "تومان")
                title = value.optString("title")
                refNote = value.optString("refNote")
                day = LocalDate.ofEpochDay(value.optLong("day", CalendarData(this).today().toEpochDay()))
            }
        }
        // A stored reference that is no longer offered resets to zero, and dirty ensures that
        // reset is written on the next pause.
        if (reference !in Finance.referenceIds()) {
            reference = 0
            dirty = true
        }
        // On a fresh start, a "day" extra on the intent overrides the draft's day. Without it, or
        // when restoring saved state, the day set above is kept.
        if (state == null) day = LocalDate.ofEpochDay(intent.getLongExtra("day", day.toEpochDay()))
        render()
    }

    /**
     * It copies the drawer's text and date into the fields before serializing, so render must
     * already have built titleField, noteField and dates. The output is the same format onCreate
     * reads back.
     */
    private fun capture(): JSONObject {
        title = titleField.text.toString()
        refNote = noteField.text.toString()
        day = dates.date()
        return JSONObject()
            .put("kind", kind)
            .put("items", items)
            .put("reference", reference)
            .put("currency", unit)
            .put("title", title)
            .put("refNote", refNote)
            .put("day", day.toEpochDay())
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("kind", kind)
        // The whole draft is carried in the bundle as a string, so recreation restores unsaved
        // edits without reading preferences.
        out.putString("draft", capture().toString())
        super.onSaveInstanceState(out)
    }

    override fun onPause() {
        // The isInitialized check covers a pause before the form exists. An untouched empty form
        // writes nothing, and commit writes synchronously before the activity leaves the
        // foreground.
        if (::titleField.isInitialized && (dirty || items.length() > 0)) {
            Store(this).prefs.edit().putString(
                "finance.draft.$kind",
                capture().toString()
            ).commit()
        }
        super.onPause()
    }

    internal fun input(label: String, value: String = "", numeric: Boolean = false) =
        EditText(this).apply {
            hint = label
            Ui.input(this)
            filters = arrayOf(InputFilter.LengthFilter(200))
            setText(value)
            if (numeric) FinanceNumbers.attach(this)
        }

    private fun render() {
        val root = Ui.column(this)
        val page = Ui.column(this, 16)
        val scroll = ScrollView(this).apply { addView(page) }
        // A width of -1 matches the parent, and a zero height with weight 1 makes the scroll view
        // take the space that remains in root.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        Ui.shell(this, root)
        Ui.add(page, DesignV5.header(this, "محاسبهٔ $kind"), top = 0)
        Ui.add(page, Ui.text(
            this,
            "مرجع را انتخاب کنید، مبلغ را بنویسید و ذخیره کنید.",
            14f,
            Ui.muted
        ))
        Ui.add(page, Ui.text(this, "مرجع تقلید", 15f, Ui.ink, true))
        val referenceIds = Finance.referenceIds()
        val references = Ui.selector(this, referenceIds.map { Finance.references[it] })
        references.tag = "finance-reference"
        // indexOf returns -1 for a reference missing from the list; coercing that to 0 selects the
        // first entry instead of throwing.
        references.setSelection(referenceIds.indexOf(reference).coerceAtLeast(0))
        Ui.add(page, references)
        guide = Ui.text(this, Finance.guide(reference, kind), 14f, Ui.muted)
        guide.tag = "finance-reference-guide"
        Ui.add(page, guide)
        Ui.add(page, Ui.text(this, "واحد مبلغ", 14f, Ui.muted))
        val currency = Ui.selector(this, listOf("تومان", "ریال"))
        currency.tag = "finance-currency"
        currency.setSelection(if (unit == "ریال") 1 else 0)
        Ui.add(page, currency)
        Ui.add(page, Ui.button(
            this,
            if (kind == "خمس") "＋ افزودن دارایی" else "＋ افزودن محصول یا مال"
        ) {
            if (reference == 0) L.toast(this, "اول مرجع خود را انتخاب کنید.")
            else editItem()
        }.apply { tag = "finance-add" })
        rows = Ui.column(this)
        Ui.add(page, rows)
        result = Ui.text(this, "", 20f, Ui.accent, true).apply {
            tag = "finance-total"
        }
        Ui.add(page, result)
        Ui.add(page, Ui.button(this, "محاسبه و ذخیره") {
            save()
        }.apply { tag = "finance-save" })
        // The title, note and date views are created inside this drawer's body, and capture reads
        // them later.
        Drawers.add(page, "عنوان، تاریخ و یادداشت (اختیاری)", "finance.options.$kind") { body ->
            titleField = input("عنوان؛ مثلاً حساب امسال", title)
            Ui.add(body, titleField, top = 0)
            noteField = input("یادداشت اختیاری", refNote)
            Ui.add(body, noteField)
            Ui.add(body, Ui.text(
                this,
                if (kind == "خمس") "تاریخ حساب خمس" else "تاریخ محاسبه",
                14f,
                Ui.muted
            ))
            dates = DateWheels(this, day)
            Ui.add(body, dates.view)
        }
        Drawers.add(page, "راهنما و منبع احکام", "finance.guide.$kind") { body ->
            Ui.add(body, Ui.text(
                this,
                if (kind == "خمس")
                    "این فرم برای ماندهٔ درآمد و داراییِ فرد بالغ در پایان سال است. هزینه‌های زندگی را که قبلاً پرداخت کرده‌اید دوباره کم نکنید. برای سرمایه، بدهی، مال کودکان یا تسویهٔ سال‌های گذشته، شرایط را از دفتر مرجع بپرسید. مبلغ معاف را جدا ثبت کنید."
                else
                    "زکاتِ مال با زکات فطره فرق دارد. وزن، قیمت و شرایط مال را درست وارد کنید. برای محصول مشترک، فقط سهم خود را بنویسید؛ همهٔ محصول هم‌نوعِ یک سال را یک‌جا حساب کنید.",
                14f,
                Ui.muted
            ), top = 0)
            Ui.add(body, Ui.text(
                this,
                "«احتیاط واجب» در جمع محاسبه منظور می‌شود. اگر طبق ضوابط شرعی حکم دیگری برای شما معتبر است، از «محاسبه با حکم دفتر مرجع» استفاده کنید.",
                13f,
                Ui.muted
            ))
            Ui.add(body, Ui.button(
                this,
                "دیدن منبع احکام",
                Ui.sky
            ) {
                showSources()
            })
        }
        Ui.add(page, Ui.button(
            this,
            "محاسبات قبلی و یادآورها",
            Ui.sky
        ) {
            startActivity(Intent(this, DuesActivity::class.java))
        })
        // Listeners are attached after the initial selections are set. The currency listener
        // returns early when the position matches the current unit, so a selection event with no
        // change converts nothing.
        references.onItemSelectedListener = ReferenceSpinnerListener(referenceIds.toMutableList(), this)
        currency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val newUnit = if (position == 0) "تومان" else "ریال"
                if (newUnit == unit) return
                // Toman to rial multiplies by ten and rial to toman by one tenth. For example,
                // 1500 becomes 15000 when switching to rial and 1500 again when switching back.
                val factor = if (newUnit == "ریال") BigDecimal.TEN else BigDecimal("0.1")
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val type = item.getString("type")
                    // For khums, and for trade or manual zakat items, value and threshold hold
                    // money. Other zakat items hold a weight or a count in value, so only price
                    // and costs are scaled.
                    val fields = if (
                        kind == "خمس" || type in listOf("trade", "manual")
                    ) listOf("value", "threshold") else listOf("price", "costs")
                    // Blank or unparsed fields are left as typed; the calculation reports them.
                    for (field in fields) runCatching { FinanceMath.number(item.getString(field)) }.onSuccess {
                        item.put(field, FinanceMath.plain(it.multiply(factor)))
                    }
                    // Per-animal prices, when present, are converted entry by entry inside the
                    // same array.
                    val prices = item.optJSONArray("prices")
                    if (prices != null) for (priceIndex in 0 until prices.length()) {
                        runCatching { FinanceMath.number(prices.getString(priceIndex)) }
                            .onSuccess { prices.put(priceIndex, FinanceMath.plain(it.multiply(factor))) }
                    }
                }
                // The unit changes only after every item has been rewritten; dirty then marks the
                // draft for saving.
                unit = newUnit
                dirty = true
                refresh()
            }
        }
        refresh()
    }

    internal fun showSources() {
        val body = Ui.column(this, 16)
        val urls = Finance.sources(reference, kind)
        Ui.add(body, Ui.text(this, Finance.guide(reference, kind), 15f), top = 0)
        // An empty list means no link exists for this reference and kind, so the dialog asks for
        // the office's answer instead.
        if (urls.isEmpty()) Ui.add(body, Ui.text(
            this,
            "برای این حالت، پاسخ دفتر مرجع مبنای ثبت است؛ خلاصهٔ پاسخ را کنار مبلغ بنویسید."
        ))
        urls.forEachIndexed { index, url ->
            val label = if (reference == 8 && index == 1) "متن رساله در کتابخانهٔ قائمیه" else "منبع ${FinanceNumbers.digits(index + 1)}"
            Ui.add(body, Ui.button(this, label, Ui.sky) {
                // A failed launch, such as no app being able to open the link, is caught and
                // reported instead of crashing the screen.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    .onFailure {
                        L.toast(this, "بازکردن منبع ممکن نشد.")
                    }
            })
        }
        GlassDialog(this).setTitle("منبع محاسبه").setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("بستن", null).show()
    }

    internal fun refresh() {
        // Before render has built rows, a call does nothing.
        if (!::rows.isInitialized) return
        // The calculation runs once per refresh, and only when items exist. A failure is kept as a
        // Result, so the cards still draw and the message appears in the total line.
        val summary = if (items.length() > 0) runCatching {
            Finance.calculate(kind, reference, items)
        } else null
        rows.removeAllViews()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val type = item.getString("type")
            val card = Ui.card(this)
            Ui.add(card, Ui.text(this, item.getString("label"), 17f, Ui.ink, true), top = 0)
            // For zakat items other than manual and trade, value is a quantity: kilograms for
            // crops, head for livestock, mithqal otherwise. In every other case it is a sum in the
            // current unit.
            val measure = when {
                kind != "خمس" && type !in setOf("manual", "trade") ->
                    if (type in Finance.crops) "کیلوگرم"
                    else if (type in Finance.livestock) "رأس" else "مثقال صیرفی"
                else -> unit
            }
            Ui.add(card, Ui.text(
                this,
                FinanceNumbers.display(item.getString("value")) + " " + measure,
                19f,
                Ui.accent,
                true
            ))
            summary?.getOrNull()?.let {
                val detail = it.getJSONArray("details").getJSONObject(index)
                    .optString("quantity").takeIf(String::isNotBlank)
                if (detail != null)
                    Ui.add(card, Ui.text(this, FinanceNumbers.digits(detail), 13f, Ui.muted))
            }
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val edit = Ui.button(this, "ویرایش", Ui.sky) {
                editItem(index)
            }
            edit.tag = "finance-edit-$index"
            actions.addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
            actions.addView(Ui.button(this, "حذف", Ui.rose) {
                // Removing an item shifts the later ones down, and refresh rebuilds every card so
                // the edit and delete closures bind to the new indices.
                items.remove(index); dirty = true; refresh()
            }, LinearLayout.LayoutParams(0, -2, 1f))
            Ui.add(card, actions)
            Ui.add(rows, card)
        }
        if (!::result.isInitialized) return
        // summary is non-null here because it is computed whenever items is non-empty. On failure
        // the exception's message is shown, or a generic prompt if there is none.
        result.text = if (items.length() == 0) "هنوز موردی اضافه نکرده‌اید." else summary!!.fold({ value ->
            buildString {
                append("جمع ").append(kind).append(": ").append(FinanceNumbers.display(value.getString("total"))).append(' ').append(unit)
                // Only khums shows the extra line, and only when cautionAssets is above zero.
                if (kind == "خمس" && FinanceMath.number(value.getString("cautionAssets")) > BigDecimal.ZERO)
                    append("\nشامل موارد احتیاط واجب")
            }
        }, { it.message ?: "اطلاعات را بررسی کنید." })
    }

    /**
     * An index of -1 means a new item; any other index edits the item at that position.
     */
    private fun editItem(index: Int = -1) {
        val old = if (index >= 0) items.getJSONObject(index) else null
        val choices = Finance.types(kind, reference)
        val codes = choices.keys.toList()
        val body = Ui.column(this, 16)
        val type = Ui.selector(this, choices.values.toList())
        type.tag = "finance-item-type"
        // A new item, or a stored type missing from codes, gets position 0.
        type.setSelection(codes.indexOf(old?.optString("type")).coerceAtLeast(0))
        Ui.add(body, type, top = 0)
        val fields = Ui.column(this)
        Ui.add(body, fields)
        val error = Ui.text(this, "", 14f, Ui.rose)
        error.tag = "finance-item-error"
        Ui.add(body, error)
        // read is a replaceable box. It starts as NewItemReader, and each showFields call swaps in
        // a function bound to the newly built views, so the save listener always reads the form
        // currently shown.
        val read = Ref.ObjectRef<() -> JSONObject>().apply { element = NewItemReader }
        type.onItemSelectedListener = EditItemSpinnerListener(fields, error, codes, type, old, this, read, choices)
        showFields(fields, error, codes, type, old, this, read, choices)
        val dialog = GlassDialog(this)
            .setTitle(if (index < 0) "افزودن مورد" else "ویرایش مورد")
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("ثبت", null)
            .setNegativeButton("انصراف", null).create()
        dialog.setOnShowListener(SaveButtonOnShowListener(dialog, this, read, index, error))
        dialog.show()
    }

    private fun save() {
        runCatching {
            // capture runs first so the title, note and day typed in the drawer are part of the
            // saved record.
            val temporary = capture()
            // A failing calculation throws before anything is stored, and onFailure puts its
            // message in the total line.
            val summary = Finance.calculate(kind, reference, items)
            // A blank title becomes the kind plus the day's solar date. It is put into the record
            // again because capture ran before it was set.
            if (title.isBlank()) {
                title = "$kind • " + Presentation.orderedDate(Presentation.date(day, "solar", false, "fa"))
                temporary.put("title", title)
            }
            val saved = temporary
                .put("id", UUID.randomUUID().toString())
                .put("created", System.currentTimeMillis())
                .put("rule", "2026-10-09.2")
                .put("total", summary.getString("total"))
                .put("summary", summary)
            // Items and the draft are cleared only after Finance.save returns, so a failure leaves
            // the form as it was. The note, day, unit and reference carry over to the next
            // calculation.
            Finance.save(this, saved)
            items = JSONArray()
            title = ""
            titleField.setText("")
            dirty = false
            // With the stored draft removed and dirty false, onPause writes nothing until
            // something changes again.
            Store(this).prefs.edit().remove("finance.draft.$kind").commit()
            FinanceUi.details(this, saved)
            refresh()
            L.toast(this, "محاسبه ذخیره شد.")
        }.onFailure { result.text = it.message ?: "ذخیره انجام نشد." }
    }

    companion object {
        // Rebuilds the item's fields for the selected type; read is pointed at the new views.
        internal fun showFields(
            fields: LinearLayout,
            error: TextView,
            codes: List<String>,
            type: Spinner,
            old: JSONObject?,
            activity: FinanceActivity,
            read: Ref.ObjectRef<() -> JSONObject>,
            choices: LinkedHashMap<String, String>,
        ) = with(activity) {
            fields.removeAllViews()
            error.text = ""
            val code = codes[type.selectedItemPosition]
            // Stored values are reused only when the selected type equals the edited item's type;
            // switching type starts from empty fields.
            val current = if (old?.optString("type") == code) old else null
            val valueLabel = if (kind == "خمس") "مبلغ باقی‌مانده به $unit"
                else if (code in Finance.crops) "کل وزن خشکِ سهم شما (کیلوگرم)"
                else if (code in setOf("gold", "silver")) "وزن به مثقال صیرفی"
                else if (code in Finance.livestock) "تعداد دام" else "مبلغ به $unit"
            Ui.add(fields, Ui.text(
                this,
                valueLabel,
                15f,
                Ui.ink,
                true
            ), top = 0)
            val value = input(valueLabel, current?.optString("value") ?: "", true)
            value.tag = "finance-item-value"
            Ui.add(fields, value)
            val note = input("توضیح کوتاه", current?.optString("note") ?: "")
            note.tag = "finance-item-note"
            val label = input("نام دلخواه (اختیاری)", current?.optString("label") ?: "")
            label.tag = "finance-item-label"
            // Every input is built on each call even though only some are added below, and
            // ItemReader receives all of them.
            val price = input("قیمت هر واحد به $unit", current?.optString("price") ?: "", true)
            price.tag = "finance-item-price"
            val costs = input("هزینهٔ مجاز به $unit", current?.optString("costs") ?: "0", true)
            costs.tag = "finance-item-costs"
            val threshold = input("حداقل مبلغ برای زکات؛ اگر ندارد ۰", current?.optString("threshold") ?: "", true)
            threshold.tag = "finance-item-threshold"
            val rate = input("درصد اعلام‌شده از دفتر", current?.optString("rate") ?: "", true)
            rate.tag = "finance-item-rate"
            val irrigation = Ui.selector(this, listOf(
                "روش آبیاری را انتخاب کنید",
                "باران و نهر • ۱۰٪",
                "پمپ و چاه • ۵٪",
                "هر دو، به مقدار مؤثر • ۷٫۵٪"
            ))
            irrigation.tag = "finance-item-irrigation"
            // indexOf returns -1 when the stored rate is not in irrigationRates, and +1 turns that
            // into the placeholder at position 0. A rate at index 0 selects position 1.
            irrigation.setSelection(Finance.irrigationRates.indexOf(current?.optString("rate")) + 1)
            val giftSize = Ui.selector(this, listOf(
                "ارزش هدیه را مشخص کنید",
                "در نظر مردم کم‌ارزش است",
                "در نظر مردم باارزش است"
            ))
            giftSize.tag = "finance-gift-size"
            // Stored gift answers are clamped to 0..2, the three positions of each spinner, where
            // 0 is the unanswered prompt.
            giftSize.setSelection(current?.optInt("giftSize", 0)?.coerceIn(0, 2) ?: 0)
            val giftCustom = Ui.selector(this, listOf(
                "نوع هدیه را مشخص کنید",
                "معمول؛ مثل عیدی خانوادگی",
                "غیرمعمول؛ مثل خانه یا مغازه"
            ))
            giftCustom.tag = "finance-gift-custom"
            giftCustom.setSelection(
                current?.optInt("giftCustom", 0)?.coerceIn(0, 2) ?: 0
            )
            if (code == "gift") {
                Ui.add(fields, Ui.text(
                    this,
                    FinanceRules.giftGuide(reference),
                    14f,
                    Ui.muted
                ))
                if (FinanceRules.asksGiftSize(reference))
                    Ui.add(fields, giftSize)
                if (FinanceRules.asksGiftCustom(reference))
                    Ui.add(fields, giftCustom)
            }
            // This flag decides whether the note field is shown. The read function set at the end
            // rejects a confirmed note when it is false.
            val descriptions = reference == 3 ||
                code in setOf("manual", "capital", "other", "exempt", "deduct")
            val guide = when {
                kind == "خمس" && code == "gift" -> "فقط ارزش هدیهٔ استفاده‌نشده را بنویسید. سود یا افزایش قیمت هدیه، جدا از اصل هدیه بررسی می‌شود."
                kind == "خمس" && code == "deduct" ->
                    "همهٔ بدهی‌ها قابل کم‌کردن نیستند. فقط مبلغ مجاز طبق پاسخ دفتر را بنویسید؛ خرجی را که از موجودی کم شده دوباره ننویسید."
                kind == "خمس" && code == "capital" ->
                    "معافیت سرمایه به شرایط زندگی و نظر مرجع بستگی دارد. فقط بخشی را وارد کنید که طبق پاسخ دفتر خمس دارد."
                kind == "خمس" && code == "exempt" ->
                    "مبلغی که خمسش قبلاً پرداخت شده یا طبق حکم مرجع معاف است، در جمع خمس حساب نمی‌شود."
                code in Finance.crops -> {
                    val crop = FinanceRules.crop(reference)!!
                    "همهٔ محصول هم‌نوعِ امسال را یک‌جا وارد کنید. وزن پس از خشک‌شدن و فقط سهم خودتان را بنویسید. حد وزن: ${FinanceNumbers.display(crop.threshold.toPlainString())} کیلوگرم. نزدیک این حد، مقدار دقیق را با دفتر بررسی کنید."
                }
                code in setOf("gold", "silver") ->
                    "فقط سکهٔ طلا یا نقره‌ای که پول رایج است؛ با یازده ماه مالکیت و شرایط منبع. زیورآلات و پس‌انداز بانکی در این گزینه نیستند."
                code in Finance.livestock ->
                    "دام‌های هم‌نوع را با هم بنویسید. چرای طبیعی در طول سال، یازده ماه مالکیت و دیگر شرایط منبع باید برقرار باشد."
                code == "trade" ->
                    "کالای خریداری‌شده برای تجارت، با یک سال قصد تجارت و امکان فروش دست‌کم به قیمت سرمایه؛ بقیهٔ شرایط را در منبع ببینید. حد مبلغ، ارزش ۱۵ مثقال طلای رایج یا ۱۰۵ مثقال نقرهٔ رایج است."
                code == "manual" ->
                    "مبلغ، درصد و حداقل را از پاسخ دفتر مرجع وارد کنید. اگر حداقلی ندارد، صفر بنویسید."
                else -> "ماندهٔ پایان سال را بنویسید؛ مبلغی که خمس آن قبلاً پرداخت شده را دوباره حساب نکنید."
            }
            Ui.add(fields, Ui.text(this, guide, 14f, Ui.muted))
            if (code in Finance.crops) {
                Ui.add(fields, irrigation)
                price.hint = "قیمت هر کیلو به $unit"
                Ui.add(fields, price)
                // The crop costs drawer opens already expanded when the edited item has costs
                // other than "0".
                Drawers.add(
                    fields,
                    "هزینهٔ کشت (اختیاری)",
                    "finance.crop.costs",
                    (current?.optString("costs", "0") ?: "0") != "0",
                    ItemFormBuilder(this, costs, note),
                )
            } else {
                if (descriptions) Ui.add(fields, note)
            }
            if (code in setOf("gold", "silver")) Ui.add(fields, price)
            if (code in setOf("trade", "manual"))
                Ui.add(fields, threshold)
            if (code == "manual") Ui.add(fields, rate)
            val animalPrices = Ui.column(this)
            // PriceFieldsFiller fills these boxes when the livestock button is pressed, and
            // ItemReader reads them later, so it sees the most recently created price fields.
            val priceFields = Ref.ObjectRef<List<EditText>>().apply { element = emptyList() }
            val pricedCount = Ref.ObjectRef<Int?>()
            if (code in Finance.livestock) {
                val fill = PriceFieldsFiller(this, animalPrices, value, code, pricedCount, priceFields, current, error)
                Ui.add(fields, Ui.button(
                    this,
                    "محاسبهٔ تعداد دامِ زکات",
                    Ui.sky
                ) {
                    error.text = ""
                    fill()
                })
                Ui.add(fields, animalPrices)
            }
            val confirmText = when {
                kind == "خمس" && code in setOf("cash", "goods") -> "این ماندهٔ امسال است و خمسش پرداخت نشده"
                kind == "خمس" && code == "gift" -> "این هدیه از خرج سال اضافه مانده است"
                kind == "خمس" -> "مبلغ را طبق حکم مرجع مشخص کرده‌ام"
                else -> "شرایط بالا دربارهٔ مال من درست است"
            }
            // A stored confirmation counts only if it carries no reference or carries the current
            // one, so changing the reference leaves the box unchecked.
            val confirm = Ui.toggle(this, confirmText,
                current?.optBoolean("confirmed") == true && (!current!!.has("confirmedReference") || current.optInt("confirmedReference") == reference))
            confirm.tag = "finance-item-confirm"
            Ui.add(fields, confirm)
            Drawers.add(fields, "نام دلخواه (اختیاری)", "finance.item.name") { body ->
                Ui.add(body, label, top = 0)
            }
            val reader = ItemReader(confirm, descriptions, note, value, code, label, this, giftSize, giftCustom, price, irrigation, costs, threshold, rate, pricedCount, priceFields, choices)
            // When a confirmed item of a type that shows no note field (crops show theirs beside
            // the costs) carries a note, read throws instead of building the item. The message
            // appears in the dialog and the dialog stays open.
            read.element = {
                if (confirm.isChecked && !descriptions && code !in Finance.crops && note.text.isNotBlank())
                    throw IllegalStateException("در این حالت، توضیح آزاد موجب شده محاسبهٔ خودکار متوقف نشود؛ همهٔ شرایط را در همین گزینه‌ها مشخص کنید یا به حکم دفتر رجوع کنید.")
                reader()
            }
        }
    }
}
