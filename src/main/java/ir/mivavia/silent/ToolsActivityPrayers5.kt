package ir.mivavia.silent

internal class ToolsActivityPrayers5(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Opens the picker preset to 21:00; ToolsActivityPrayers51 receives the chosen time.
        WheelTimePicker.show(activity, 21, 0, false, ToolsActivityPrayers51(activity))
    }
}
