/*
 * Form reader that runs when an item is saved. It checks the confirmation switch and the required
 * inputs, then builds one JSONObject item from the widgets, adding only the keys its type needs. A
 * failed check throws IllegalArgumentException carrying a user message for the caller to show. For
 * livestock, it relies on the pricedCount and priceFields holders, which must already be filled
 * for the current count.
 */
package ir.mivavia.silent

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class ItemReader(
    private val confirm: Switch,
    private val manualNote: Boolean,
    private val note: EditText,
    private val value: EditText,
    private val type: String,
    private val label: EditText,
    private val activity: FinanceActivity,
    private val giftSize: Spinner,
    private val giftCustom: Spinner,
    private val price: EditText,
    private val irrigation: Spinner,
    private val costs: EditText,
    private val threshold: EditText,
    private val rate: EditText,
    private val pricedCount: Ref.ObjectRef<Int?>,
    private val priceFields: Ref.ObjectRef<List<EditText>>,
    private val types: LinkedHashMap<String, String>,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        require(confirm.isChecked) { "درستی اطلاعات را با دکمهٔ بالا تأیید کنید." }
        if (manualNote) require(note.text.isNotBlank()) { "برای این مورد، توضیح کوتاهی از حکم یا دلیل معافیت بنویسید." }
        val v = FinanceMath.number(value.text.toString())
        // A blank label falls back to the type's display name. automatic is true only when the
        // reference is not 3 and either the kind matches with type cash, goods or gift, or the
        // type is a crop.
        val o = JSONObject().put("type", type)
            .put("label", label.text.toString().ifBlank { types.getValue(type) })
            .put("value", FinanceMath.plain(v))
            .put("note", note.text.toString())
            .put("confirmed", true).put("confirmedReference", activity.reference)
            .put(
                "automatic",
                activity.reference != 3 && (activity.kind == "خمس" && setOf("cash", "goods", "gift").contains(type) || type in Finance.crops),
            )
        if (type == "gift") {
            // Position 0 counts as no choice, so the key is left out rather than stored as 0.
            if (giftSize.selectedItemPosition > 0) o.put("giftSize", giftSize.selectedItemPosition)
            if (giftCustom.selectedItemPosition > 0) o.put("giftCustom", giftCustom.selectedItemPosition)
        }
        if (type in Finance.priced) {
            val p = FinanceMath.number(price.text.toString())
            require(p > BigDecimal.ZERO) { "قیمت هر واحد باید بیشتر از صفر باشد." }
            o.put("price", FinanceMath.plain(p))
        }
        if (type in Finance.crops) {
            // Position 0 is the placeholder, so for example position 2 reads irrigationRates[1].
            require(irrigation.selectedItemPosition > 0) { "روش آبیاری را انتخاب کنید." }
            // Rate per irrigation method, in spinner order after the placeholder entry.
            o.put("rate", Finance.irrigationRates[irrigation.selectedItemPosition - 1])
            // Blank costs are stored as 0 instead of failing to parse.
            o.put(
                "costs",
                FinanceMath.plain(FinanceMath.number(costs.text.toString().ifBlank { "0" })),
            )
        }
        if (type in setOf("trade", "manual")) o.put(
            "threshold", FinanceMath.plain(FinanceMath.number(threshold.text.toString()))
        )
        if (type == "manual") o.put("rate", FinanceMath.plain(FinanceMath.number(rate.text.toString())))
        if (type in Finance.livestock) {
            // For livestock the value is the animal count, and intValueExact throws unless it is a
            // whole number in Int range.
            val count = v.intValueExact()
            val due = FinanceMath.animals(type, count)
            // Rejects stale price fields: the count last priced must equal the current value, and
            // the number of fields must match the due list. Changing the count after pricing
            // forces another pricing run.
            require(
                pricedCount.element == count && priceFields.element.size == due.size,
            ) { "دکمهٔ محاسبهٔ تعداد دام را بزنید و قیمت‌ها را بنویسید." }
            val prices = JSONArray()
            priceFields.element.forEach {
                val p = FinanceMath.number(it.text.toString())
                require(p > BigDecimal.ZERO)
                prices.put(FinanceMath.plain(p))
            }
            o.put("prices", prices)
        }
        return o
    }
}
