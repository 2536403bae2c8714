package ir.mivavia.silent

internal class ToolsActivityWeather31(private val activity: ToolsActivity) : Function0<String> {
    /**
     * Same update task as ToolsActivityWeather21, used by ToolsActivityWeather3.
     */
    override fun invoke(): String = WeatherData.update(activity)
}
