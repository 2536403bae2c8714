/*
 * Selects a built-in dhikr by its position in DhikrCatalog.getDefaults() and stores its id as the
 * selection. It then redraws the counter, runs the list refresher and updates the widgets.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SelectDhikrAction internal constructor(
    private val prefs: SharedPreferences,
    private val index: Int,
    private val refreshList: Ref.ObjectRef<() -> Unit>,
    private val activity: Activity,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : () -> Unit {
    override fun invoke() {
                    // index must fall within the defaults list, or the lookup throws. commit makes
                    // the new selection visible to the redraw that follows.
                    prefs.edit().putString("dhikr.selected", DhikrCatalog.getDefaults()[index].id).commit()
                    DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                    refreshList.element()
                    CustomWidgets.updateAll(activity)
    }
}
