/*
 * Shows the title and full text of the entry selected at click time, in a dialog whose single
 * button closes it.
 */
package ir.mivavia.silent

import android.app.Activity
import android.view.View

/** Dialog with full text. */
class ShowDetailClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        GlassDialog(activity)
            .setTitle(DhikrCatalog.selected(activity).title)
            .setMessage(DhikrCatalog.selected(activity).text)
            .setPositiveButton("بستن", null).show()
    }
}
