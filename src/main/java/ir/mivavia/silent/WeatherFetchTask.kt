package ir.mivavia.silent

internal class WeatherFetchTask(private val activity: ToolsActivity) : Function0<String> {
    /**
     * Task handed to activity.online; returns WeatherData.update's result.
     */
    override fun invoke(): String = WeatherData.update(activity)
}
