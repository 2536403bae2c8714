/*
 * Supplies the SharedPreferences of a new Store built on the activity.
 */
package ir.mivavia.silent

import android.content.SharedPreferences

internal class ToolsPrefsSupplier(private val activity: ToolsActivity) : Function0<SharedPreferences> {
    override fun invoke(): SharedPreferences = Store(activity).prefs
}
