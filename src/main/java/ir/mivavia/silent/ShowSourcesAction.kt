/*
 * Wraps FinanceActivity.showSources as a no-argument function value.
 */
package ir.mivavia.silent

private class ShowSourcesAction(
    private val activity: FinanceActivity,
) : () -> Unit {
    override fun invoke() = activity.showSources()
}
