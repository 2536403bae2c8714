/*
 * Opens a dialog of date wheels that starts at the current prayer day. Only the positive button
 * applies the chosen date, through PrayerDayPickedListener; cancel leaves the prayer day as it
 * was.
 */
package ir.mivavia.silent

internal class PrayerDayPickerAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        val wheels = DateWheels(activity, activity.prayerDay)
        GlassDialog(activity)
            .setTitle("انتخاب تاریخ")
            .setView(wheels.view)
            .setPositiveButton("تأیید", PrayerDayPickedListener(activity, wheels))
            .setNegativeButton("انصراف", null)
            .show()
    }
}
