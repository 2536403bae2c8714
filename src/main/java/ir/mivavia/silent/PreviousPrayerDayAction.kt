/*
 * Moves the tools screen's prayer day back one day and redraws the screen.
 */
package ir.mivavia.silent

internal class PreviousPrayerDayAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        activity.prayerDay = activity.prayerDay.minusDays(1)
        activity.render()
    }
}
