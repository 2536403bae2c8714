/*
 * Forgets one stored travel point, meaning the lat, lon and distance under travel.<key>, then
 * resets the boundary flag and redraws the screen.
 */
package ir.mivavia.silent

internal class TravelPointClearAction(
    private val activity: ToolsActivity,
    private val key: String,
) : Function0<Unit> {
    override fun invoke() {
        activity.p
            .edit()
            .remove("travel.$key.lat")
            .remove("travel.$key.lon")
            .remove("travel.$key.distance")
            .putBoolean("travel.boundary", false)
            .commit()
        activity.render()
    }
}
