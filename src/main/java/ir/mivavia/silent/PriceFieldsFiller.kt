/*
 * Rebuilds the livestock price inputs for the count typed in the value field. It clears the layout
 * and the error, asks FinanceMath.animals for the due entries, then adds a caption and a price
 * input for each one. It stores the count and the inputs in shared holders that ItemReader later
 * checks against, and any failure shows its message in the error text.
 */
package ir.mivavia.silent

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PriceFieldsFiller(
    private val activity: FinanceActivity,
    private val layout: LinearLayout,
    private val value: EditText,
    private val type: String,
    private val pricedCount: Ref.ObjectRef<Int?>,
    private val priceFields: Ref.ObjectRef<List<EditText>>,
    private val prior: JSONObject?,
    private val error: TextView,
) : () -> Unit {
    override fun invoke() {
        with(Ui) {
            runCatching {
                layout.removeAllViews()
                error.text = ""
                val count = FinanceMath.number(value.text.toString()).intValueExact()
                val due = FinanceMath.animals(type, count)
                pricedCount.element = count
                priceFields.element = due.mapIndexed { n, a ->
                    layout.add(activity.text("${FinanceNumbers.digits(a.second)} ${a.first}", 14f))
                    activity.input(
                        "قیمت یک ${a.first} به ${activity.unit}",
                        prior?.optJSONArray("prices")?.optString(n) ?: "",
                        true,
                    ).also { layout.add(it) }
                }
                if (due.isEmpty()) layout.add(activity.text("تعداد دام به حد لازم نرسیده است."))
            }.onFailure { error.text = it.message }
        }
    }
}
