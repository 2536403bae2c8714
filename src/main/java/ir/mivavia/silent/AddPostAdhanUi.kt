/*
 * Binds one prayer index to PostAdhanSilent.addUi, so it can be passed as a function that fills a
 * section layout.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

internal class AddPostAdhanUi(private val prayer: Int) : (LinearLayout) -> Unit {
    override fun invoke(section: LinearLayout) { PostAdhanSilent.addUi(section, prayer) }
}
