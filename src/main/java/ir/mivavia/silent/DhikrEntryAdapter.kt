/*
 * Supplies one button row for each dhikr entry currently held in shown. Tapping a row selects that
 * entry through SelectEntryAction, and long-pressing a custom row opens the delete confirmation
 * through EntryLongClickListener. Every method reads shown.element when it is called, so the rows
 * follow whatever list the holder has at that moment.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DhikrEntryAdapter internal constructor(
    private val shown: Ref.ObjectRef<List<DhikrEntry>>,
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val search: EditText,
    private val fill: Ref.ObjectRef<() -> Unit>,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : BaseAdapter() {
    override fun getCount(): Int {
        return shown.element.size
    }

    override fun getItem(index: Int): DhikrEntry {
        return shown.element[index]
    }

    /**
     * Row ids are just positions, so an id does not stay tied to an entry when the list changes.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(index: Int, existingView: View?, parent: ViewGroup): View {
                    val entry = shown.element[index]
                    // existingView is never reused; each call builds a new button.
                    val item = Ui.button(
                        activity,
                        (if (entry.id == DhikrCatalog.selected(activity).id) "✓ " else "") + entry.title + "\n" + entry.text,
                        Ui.sky,
                        SelectEntryAction(prefs, entry, search, fill, activity, medallion, goal, current, counter)
                    )
                    item.tag = "scripture"
                    // Replaces the label given at creation and adds a progress line only when the
                    // entry's target is above zero; for example, progress 12 and target 100 add a
                    // line ending in 12 / 100.
                    item.text = (if (entry.id == DhikrCatalog.selected(activity).id) "✓ " else "") + entry.title + "\n" + entry.text + (if (DhikrGoals.target(activity, entry.id) > 0) "\n" + L.tr(activity, "امروز") + " " + L.num(activity, DhikrGoals.progress(activity, entry.id)) + " / " + L.num(activity, DhikrGoals.target(activity, entry.id)) else "")
                    item.setLineSpacing(0f, 1f)
                    // Only custom entries get a long-press handler, so built-in rows cannot reach
                    // the delete dialog.
                    if (entry.custom) {
                        item.setOnLongClickListener(
                            EntryLongClickListener(activity, entry, prefs, fill, medallion, goal, current, counter)
                        )
                    }
                    return item
    }
}
