/*
 * Builds and shows the dialog for adding a custom entry: a title field and a text field in one
 * column, inside a dialog whose save handling is wired by AddEntryDialogShowListener once it is on
 * screen. The fill box and view references are only passed along that chain.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AddEntryDialogAction(private val activity: Activity, private val prefs: SharedPreferences, private val search: EditText, private val fill: Ref.ObjectRef<() -> Unit>, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : () -> Unit {
    override fun invoke() {
        val box = Ui.column(activity, 16)
        // The title is capped at 80 characters and the text at 1000; empty fields are rejected
        // later, on save.
        val title = EditText(activity).apply { hint = L.tr(activity, "عنوان"); Ui.input(this); filters = arrayOf(InputFilter.LengthFilter(80)) }
        val text = EditText(activity).apply { hint = L.tr(activity, "متن ذکر"); Ui.input(this); minLines = 2; filters = arrayOf(InputFilter.LengthFilter(1000)) }
        Ui.add(box, title); Ui.add(box, text)
        val d = GlassDialog(activity).setTitle("ذکر دلخواه").setView(box).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create()
        d.setOnShowListener(AddEntryDialogShowListener(d, title, text, activity, prefs, search, fill, medallion, goal, current, counter))
        d.show()
    }
}
