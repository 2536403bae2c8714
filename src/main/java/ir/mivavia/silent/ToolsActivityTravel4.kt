package ir.mivavia.silent

internal class ToolsActivityTravel4(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Code 83 sets this point request apart from ToolsActivityTravel5's 84.
        activity.travelPoint(83)
    }
}
