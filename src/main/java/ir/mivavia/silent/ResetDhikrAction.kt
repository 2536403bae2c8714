/*
 * Asks for confirmation before zeroing the selected dhikr's counter. Only the positive button runs
 * ResetDhikrListener, which performs the reset and the refresh; the negative button just closes
 * the dialog.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ResetDhikrAction internal constructor(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val refreshList: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : () -> Unit {
    override fun invoke() {
                    GlassDialog(activity).setMessage("شمارنده صفر شود؟").setPositiveButton("تأیید", ResetDhikrListener(activity, prefs, refreshList, medallion, goal, current, counter)).setNegativeButton("انصراف", null).show()
    }
}
