package ir.mivavia.silent

internal class PrayerReviewTimeAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Opens the picker preset to 21:00; SavePrayerReviewAction receives the chosen time.
        WheelTimePicker.show(activity, 21, 0, false, SavePrayerReviewAction(activity))
    }
}
