package ir.mivavia.silent

internal class TravelDestinationPickAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Code 83 sets this point request apart from TravelEdgePickAction's 84.
        activity.travelPoint(83)
    }
}
