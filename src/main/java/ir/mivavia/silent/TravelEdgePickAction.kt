package ir.mivavia.silent

internal class TravelEdgePickAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Same as TravelDestinationPickAction, but with code 84 for the other point.
        activity.travelPoint(84)
    }
}
