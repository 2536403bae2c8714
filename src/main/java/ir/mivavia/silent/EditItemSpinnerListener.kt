/*
 * Spinner listener that, on every selection, passes its captured form state to
 * FinanceActivity.showFields so the dialog's field area is rebuilt for the chosen entry. It keeps
 * no state of its own, and an empty selection does nothing.
 */
package ir.mivavia.silent

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class EditItemSpinnerListener(
    private val fields: LinearLayout,
    private val error: TextView,
    private val keys: List<String>,
    private val choose: Spinner,
    private val old: JSONObject?,
    private val activity: FinanceActivity,
    private val read: Ref.ObjectRef<() -> JSONObject>,
    private val types: LinkedHashMap<String, String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
        FinanceActivity.showFields(fields, error, keys, choose, old, activity, read, types)
    }

    override fun onNothingSelected(p: AdapterView<*>?) {}
}
