/*
 * Handles one decrement of the selected dhikr. It changes the count by -1, then runs whatever list
 * refresher refreshList holds at call time, redraws the counter views and updates the widgets.
 */
package ir.mivavia.silent

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DecrementDhikrAction internal constructor(
    private val activity: Activity,
    private val refreshList: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : () -> Unit {
    override fun invoke() {
                    DhikrCatalog.change(activity, -1)
                    refreshList.element()
                    DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                    CustomWidgets.updateAll(activity)
    }
}
