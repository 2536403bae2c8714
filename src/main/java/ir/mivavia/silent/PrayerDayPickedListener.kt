/*
 * Handles the confirm button of the date dialog. It copies the date set on the wheels into the
 * activity's prayer day, then redraws the screen.
 */
package ir.mivavia.silent

import android.content.DialogInterface

internal class PrayerDayPickedListener(private val activity: ToolsActivity, private val wheels: DateWheels) :
    DialogInterface.OnClickListener {
    override fun onClick(
        d: DialogInterface,
        w: Int,
    ) {
        activity.prayerDay = wheels.date()
        activity.render()
    }
}
