package ir.mivavia.silent

internal class WeatherRefreshTask(private val activity: ToolsActivity) : Function0<String> {
    /**
     * Same update task as WeatherFetchTask, used by WeatherRefreshAction.
     */
    override fun invoke(): String = WeatherData.update(activity)
}
