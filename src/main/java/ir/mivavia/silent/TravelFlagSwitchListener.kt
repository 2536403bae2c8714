/*
 * Saves a switch's checked state under the given boolean key. It commits before redrawing so the
 * new screen reads the updated value.
 */
package ir.mivavia.silent

import android.widget.CompoundButton

internal class TravelFlagSwitchListener(
    private val activity: ToolsActivity,
    private val key: String,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        button: CompoundButton,
        checked: Boolean,
    ) {
        activity.p.edit().putBoolean(key, checked).commit()
        activity.render()
    }
}
