/*
 * Checks and stores a new custom entry, then makes it the selection and refreshes the views that
 * show entries.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import kotlin.jvm.internal.Ref

class AddEntrySaveClickListener(private val title: EditText, private val text: EditText, private val activity: Activity, private val prefs: SharedPreferences, private val search: EditText, private val fill: Ref.ObjectRef<() -> Unit>, private val dialog: AlertDialog, private val medallion: DhikrMedallion, private val goal: Button, private val current: TextView, private val counter: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        val titleText = title.text.toString().trim(); val body = text.text.toString().trim()
        // Both fields are trimmed first, so whitespace-only input counts as empty; the error
        // appears on the text field in either case.
        if (titleText.isEmpty() || body.isEmpty()) { text.error = L.tr(activity, "عنوان و متن را بنویسید"); return }
        val custom = DhikrCatalog.entries(activity).filter { it.custom }
        // Cap of 200 custom entries: with 199 stored the save goes ahead, with 200 it is refused.
        if (custom.size >= 200) { text.error = L.tr(activity, "حداکثر ۲۰۰ ذکر دلخواه"); return }
        val entry = DhikrEntry("user-" + UUID.randomUUID(), titleText, body, true)
        // Only the custom entries plus the new one are written, the selection is committed
        // synchronously, the search is cleared, and the dialog closes only after every refresh has
        // run.
        DhikrCatalog.write(activity, custom + entry); prefs.edit().putString("dhikr.selected", entry.id).commit(); search.setText(""); DhikrCatalog.showRefresh(activity, medallion, goal, current, counter); fill.element(); CustomWidgets.updateAll(activity); dialog.dismiss()
    }
}
