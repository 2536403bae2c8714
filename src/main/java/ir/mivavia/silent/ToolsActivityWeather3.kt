package ir.mivavia.silent

internal class ToolsActivityWeather3(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Same as ToolsActivityWeather2: the "weather" name and the same update.
        activity.online("weather", ToolsActivityWeather31(activity))
    }
}
