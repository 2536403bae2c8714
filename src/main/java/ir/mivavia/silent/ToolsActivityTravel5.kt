package ir.mivavia.silent

internal class ToolsActivityTravel5(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Same as ToolsActivityTravel4, but with code 84 for the other point.
        activity.travelPoint(84)
    }
}
