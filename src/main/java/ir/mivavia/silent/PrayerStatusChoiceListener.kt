/*
 * Saves the tapped status index under the given preference key and closes the dialog. It then
 * redraws the activity and updates all widgets so they show the new status.
 */
package ir.mivavia.silent

import android.content.DialogInterface

internal class PrayerStatusChoiceListener(private val activity: ToolsActivity, private val key: String) :
    DialogInterface.OnClickListener {
    override fun onClick(
        d: DialogInterface,
        n: Int,
    ) {
        // commit writes synchronously, so the render and widget update below read the new value.
        activity.p.edit().putInt(key, n).commit()
        d.dismiss()
        activity.render()
        Widgets.updateAll(activity)
    }
}
