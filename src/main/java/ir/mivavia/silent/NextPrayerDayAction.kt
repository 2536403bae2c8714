/*
 * Moves the tools screen's prayer day forward one day and redraws the screen.
 */
package ir.mivavia.silent

internal class NextPrayerDayAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        activity.prayerDay = activity.prayerDay.plusDays(1)
        activity.render()
    }
}
