/*
 * Long-press handler for a custom dhikr row. It opens a confirmation dialog titled with the
 * entry's title; the positive button runs DeleteEntryListener with the same views, and the
 * negative button only closes the dialog.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class EntryLongClickListener internal constructor(
    private val activity: Activity,
    private val entry: DhikrEntry,
    private val prefs: SharedPreferences,
    private val fill: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
                            GlassDialog(activity).setTitle(entry.title).setMessage("این ذکر حذف شود؟").setPositiveButton("حذف", DeleteEntryListener(activity, prefs, entry, fill, medallion, goal, current, counter)).setNegativeButton("انصراف", null).show()
                            // Returning true marks the long press as consumed.
                            return true
    }
}
