/*
 * Shows the child layout while AzanPrefs reports enabled and hides it with GONE otherwise, reading
 * the preference afresh on each call.
 */
package ir.mivavia.silent

import android.view.View
import android.widget.LinearLayout

internal class ChildrenVisibilityAction(private val children: LinearLayout, private val activity: AzanSettingsActivity) : () -> Unit {
    override fun invoke() { children.visibility = if (AzanPrefs(activity).enabled) View.VISIBLE else View.GONE }
}
