/*
 * Confirm handler for deleting a custom dhikr. It rewrites the catalog, removes the entry's stored
 * count, then redraws the counter and the list and updates the widgets.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DeleteEntryListener internal constructor(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val entry: DhikrEntry,
    private val fill: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
                            // The filter keeps only custom entries with a different id, so write
                            // receives just the remaining custom ones, and the catalog is saved
                            // before any refresh reads it.
                            DhikrCatalog.write(activity, DhikrCatalog.entries(activity).filter { it.custom && it.id != entry.id })
                            // commit writes synchronously, so the count key is already gone when
                            // the views redraw.
                            prefs.edit().remove("dhikr." + entry.id).commit()
                            DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                            fill.element()
                            CustomWidgets.updateAll(activity)
    }
}
