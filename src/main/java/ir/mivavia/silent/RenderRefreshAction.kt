package ir.mivavia.silent

/**
 * `() -> Unit` that just calls [CalendarActivity.render].
 */

internal class RenderRefreshAction(private val activity: CalendarActivity) : () -> Unit {
    /**
     * This wraps render as a function value for callbacks taking () -> Unit.
     */
    override fun invoke() = activity.render()
}
