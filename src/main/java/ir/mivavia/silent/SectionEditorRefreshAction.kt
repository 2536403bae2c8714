package ir.mivavia.silent

/**
 * `() -> Unit` that re-renders the calendar once the section editor is done.
 */

internal class SectionEditorRefreshAction(private val activity: CalendarActivity) : () -> Unit {
    /**
     * Behaves like RenderRefreshAction: a full render with no arguments.
     */
    override fun invoke() = activity.render()
}
