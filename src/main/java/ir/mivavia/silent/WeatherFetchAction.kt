package ir.mivavia.silent

internal class WeatherFetchAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Runs the weather update through activity.online under the "weather" name.
        activity.online("weather", WeatherFetchTask(activity))
    }
}
