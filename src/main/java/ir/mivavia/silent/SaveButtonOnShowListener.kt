/*
 * Sets the positive button's handler once the dialog is shown, so a failed save keeps the dialog
 * open and shows the message instead of dismissing it.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

internal class SaveButtonOnShowListener(
    private val dialog: AlertDialog,
    private val activity: FinanceActivity,
    private val read: Ref.ObjectRef<() -> JSONObject>,
    private val index: Int,
    private val error: TextView,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching {
                val o = read.element()
                // Works on a copy of items so the activity's list changes only after every check
                // passes. A negative index appends the item, capped at 100, and any other index
                // replaces the item there.
                val updated = JSONArray(activity.items.toString())
                if (index < 0) {
                    require(updated.length() < 100) { "حداکثر ۱۰۰ مورد در یک محاسبه جا می‌گیرد." }
                    updated.put(o)
                } else updated.put(index, o)
                if (activity.kind == "خمس" && o.getString("type") == "deduct") {
                    require(FinanceMath.number(o.getString("value")) >= BigDecimal.ZERO)
                } else Finance.calculate(activity.kind, activity.reference, JSONArray().put(o))
                activity.items = updated
                activity.dirty = true
                activity.refresh()
                dialog.dismiss()
            }.onFailure { error.text = it.message ?: "اطلاعات کامل نیست." }
        }
    }
}
