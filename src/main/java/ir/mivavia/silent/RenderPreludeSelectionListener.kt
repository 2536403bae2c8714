/*
 * Stores a spinner's prelude choice for one prayer, then notifies AzanEngine, refreshes readiness
 * and redraws the whole screen.
 */
package ir.mivavia.silent

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * old keeps the last handled position through a shared Ref; values must line up index by index
 * with the spinner's items.
 */
internal class RenderPreludeSelectionListener(private val old: Ref.IntRef, private val prefs: SharedPreferences, private val prayer: Int, private val values: List<String>, private val activity: AzanSettingsActivity) : AdapterView.OnItemSelectedListener {
    /**
     * Work runs only when the position changes, so the render call cannot trigger another write
     * for the same selection. The order is commit, engine, readiness, then render.
     */
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) { if (position != old.element) { old.element = position; prefs.edit().putString("azan.$prayer.prelude", values[position]).commit(); AzanEngine(activity).changed(); activity.refreshReadiness(); activity.render() } }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
