/*
 * Lists translated reference names in TravelRules order, then one extra entry. Item indexes
 * therefore match TravelRules.references, which the choice listener relies on.
 */
package ir.mivavia.silent

internal class TravelReferenceDialogAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        GlassDialog(activity)
            .setTitle("انتخاب مرجع تقلید")
            .setItems(
                (
                    TravelRules.references.map { L.tr(activity, it.name) } +
                        L.tr(activity, "مرجع دیگر")
                ).toTypedArray(),
                TravelReferenceChoiceListener(activity),
            ).show()
    }
}
