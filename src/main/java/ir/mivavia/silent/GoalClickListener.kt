/*
 * Opens a dialog for editing the daily goal of the entry selected at click time. The entry id is
 * read once and handed through GoalDialogShowListener to GoalSaveClickListener, so the goal is
 * saved for that entry even if the selection changes while the dialog is open.
 */
package ir.mivavia.silent

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Dialog for editing the selected entry's daily goal. */
class GoalClickListener(private val activity: Activity, private val refreshList: Ref.ObjectRef<() -> Unit>, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        val id = DhikrCatalog.selected(activity).id
        val input = EditText(activity).also { Ui.input(it) }
        input.inputType = InputType.TYPE_CLASS_NUMBER
        // Six characters allow at most 999999, the same upper bound that GoalSaveClickListener
        // enforces.
        input.filters = arrayOf(InputFilter.LengthFilter(6))
        // A goal of zero means none: the field then starts empty.
        val currentGoal = DhikrGoals.target(activity, id).takeIf { it > 0 }
        input.setText(currentGoal?.let { L.num(activity, it) } ?: "")
        input.hint = L.tr(activity, "مثلاً ۱۰۰ یا ۹۹ یا ۵۰")
        val box = Ui.column(activity, 16)
        Ui.add(box, Ui.text(activity, "هدف این ذکر برای هر روز ذخیره می\u200cشود. صفر یعنی بدون هدف. رسیدن به هدف، یک\u200cبار در روز با لرزش و صدای کوتاه اعلام می\u200cشود.", 13f))
        Ui.add(box, input)
        val d = GlassDialog(activity)
            .setTitle(DhikrCatalog.selected(activity).title)
            .setView(box).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        // The save button is wired only after the dialog is shown, so a rejected value keeps the
        // dialog open.
        d.setOnShowListener(GoalDialogShowListener(d, input, activity, id, refreshList, medallion, goal, current, counter))
        d.show()
    }
}
