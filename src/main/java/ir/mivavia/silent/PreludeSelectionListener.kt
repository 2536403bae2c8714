/*
 * Stores a spinner's prelude choice for one prayer and notifies AzanEngine, skipping the write
 * when the position has not changed.
 */
package ir.mivavia.silent

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * previous holds the last handled position and is shared through a Ref; values must be indexed in
 * the same order as the spinner items.
 */
internal class PreludeSelectionListener(private val previous: Ref.IntRef, private val prefs: SharedPreferences, private val prayer: Int, private val values: List<String>, private val activity: AzanSettingsActivity) : AdapterView.OnItemSelectedListener {
    /**
     * The guard ignores repeated callbacks for the same position, such as Android may send on
     * initial layout. For example, position 1 for prayer 3 writes values[1] under azan.3.prelude.
     */
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) { if (position != previous.element) { previous.element = position; prefs.edit().putString("azan.$prayer.prelude", values[position]).commit(); AzanEngine(activity).changed() } }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
