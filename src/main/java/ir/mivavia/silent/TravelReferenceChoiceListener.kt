/*
 * Handles a tap in the reference list. A listed entry stores its key and name directly, while the
 * extra last entry opens a text prompt for any other reference name.
 */
package ir.mivavia.silent

import android.content.DialogInterface

internal class TravelReferenceChoiceListener(private val activity: ToolsActivity) : DialogInterface.OnClickListener {
    override fun onClick(
        d: DialogInterface,
        w: Int,
    ) {
        // Indexes below references.size are listed references. The one extra item that
        // TravelReferenceDialogAction appends opens a free-text prompt instead.
        if (w < TravelRules.references.size) {
            val ref = TravelRules.references[w]
            // Choosing a reference also sets travel.eligible and travel.boundary back to false, so
            // both must be answered again for the new reference.
            activity.p
                .edit()
                .putString("travel.reference.key", ref.key)
                .putString("travel.reference", ref.name)
                .putBoolean("travel.eligible", false)
                .putBoolean("travel.boundary", false)
                .commit()
            activity.render()
        } else {
            // The prompt starts with the currently stored name. The reference key stays unchanged
            // unless the user saves, when TravelOtherReferenceSaveListener removes it; cancelling
            // changes nothing.
            val storedName = activity.p.getString("travel.reference", "").orEmpty()
            val name = activity.input("نام مرجع تقلید", storedName)
            GlassDialog(activity)
                .setTitle("مرجع دیگر")
                .setView(name)
                .setPositiveButton("ذخیره", TravelOtherReferenceSaveListener(activity, name))
                .setNegativeButton("انصراف", null)
                .show()
        }
    }
}
