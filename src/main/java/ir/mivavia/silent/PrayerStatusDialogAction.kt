/*
 * Shows a single-choice dialog of translated status labels for one prayer, with the current status
 * preselected. A tap is stored as the item's index, so the order of statuses decides what each
 * stored number means.
 */
package ir.mivavia.silent

internal class PrayerStatusDialogAction(
    private val activity: ToolsActivity,
    private val name: String,
    private val statuses: List<String>,
    private val selected: Int,
    private val key: String,
) : Function0<Unit> {
    override fun invoke() {
        GlassDialog(activity)
            .setTitle(name)
            .setSingleChoiceItems(
                statuses.map { L.tr(activity, it) }.toTypedArray(),
                selected,
                PrayerStatusChoiceListener(activity, key),
            )
            .show()
    }
}
