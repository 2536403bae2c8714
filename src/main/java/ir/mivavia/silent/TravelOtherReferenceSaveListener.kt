/*
 * Saves a reference name typed into the free-text prompt, then redraws the screen.
 */
package ir.mivavia.silent

import android.content.DialogInterface
import android.widget.EditText

internal class TravelOtherReferenceSaveListener(
    private val activity: ToolsActivity,
    private val name: EditText,
) : DialogInterface.OnClickListener {
    override fun onClick(
        d: DialogInterface,
        w: Int,
    ) {
        // The name is trimmed and cut to 80 characters. The listed reference key is removed and
        // both travel flags are reset, so earlier answers do not carry over to the new name.
        activity.p
            .edit()
            .putString("travel.reference", name.text.toString().trim().take(80))
            .remove("travel.reference.key")
            .putBoolean("travel.eligible", false)
            .putBoolean("travel.boundary", false)
            .commit()
        activity.render()
    }
}
