package ir.mivavia.silent

internal class WeatherRefreshAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Same as WeatherFetchAction: the "weather" name and the same update.
        activity.online("weather", WeatherRefreshTask(activity))
    }
}
