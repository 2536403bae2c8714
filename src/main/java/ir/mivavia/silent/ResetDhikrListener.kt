/*
 * Performs the confirmed reset. It stores a zero count for the selected dhikr, resets its goal
 * progress, then runs the list refresher, redraws the counter and updates the widgets.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ResetDhikrListener internal constructor(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val refreshList: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
                                    // The selected id is read when the button is clicked, so the
                                    // reset applies to whatever is selected at confirmation.
                                    // commit saves the value before the redraw reads it.
                                    prefs.edit().putLong("dhikr." + DhikrCatalog.selected(activity).id, 0).commit()
                                    DhikrGoals.reset(activity, DhikrCatalog.selected(activity).id)
                                    refreshList.element()
                                    DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                                    CustomWidgets.updateAll(activity)
    }
}
