/*
 * Selects a tapped list entry by its id and clears the search field. It then redraws the counter,
 * refills the list through fill and updates the widgets.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SelectEntryAction internal constructor(
    private val prefs: SharedPreferences,
    private val entry: DhikrEntry,
    private val search: EditText,
    private val fill: Ref.ObjectRef<() -> Unit>,
    private val activity: Activity,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : () -> Unit {
    override fun invoke() {
                    // commit writes the id synchronously, so showRefresh and fill already see the
                    // new selection.
                    prefs.edit().putString("dhikr.selected", entry.id).commit()
                    search.setText("")
                    DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                    // fill is read when the action runs, so the function held at tap time is the
                    // one that is called.
                    fill.element()
                    CustomWidgets.updateAll(activity)
    }
}
