/*
 * Parses, checks and stores the entered goal, then refreshes the display and the list.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GoalSaveClickListener(private val input: EditText, private val activity: Activity, private val id: String, private val refreshList: Ref.ObjectRef<() -> Unit>, private val dialog: AlertDialog, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        // Each Unicode decimal digit becomes its ASCII form, so Arabic-Indic ۱۰۰ parses as 100; an
        // empty field or any other character makes toIntOrNull return null.
        val wanted = input.text.toString().map { ch -> val digit = Character.digit(ch, 10); if (digit >= 0) ('0' + digit) else ch }.joinToString("").toIntOrNull()
        // The accepted range is 0 to 999999, and an empty field does not count as zero.
        if (wanted == null || wanted < 0 || wanted >= 1_000_000) { input.error = L.tr(activity, "تعداد معتبر وارد کنید"); return }
        DhikrGoals.save(activity, id, wanted)
        DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
        refreshList.element()
        dialog.dismiss()
    }
}
