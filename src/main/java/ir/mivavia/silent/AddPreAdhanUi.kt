/*
 * Binds one prayer index to PreAdhanReminderUi.add, so it can be passed as a function that fills a
 * section layout.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

internal class AddPreAdhanUi(private val prayer: Int) : (LinearLayout) -> Unit {
    override fun invoke(section: LinearLayout) { PreAdhanReminderUi.add(section, prayer) }
}
