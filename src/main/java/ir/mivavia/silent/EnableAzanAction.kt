/*
 * Turns the azan feature on, then notifies AzanEngine and re-renders the settings screen.
 */
package ir.mivavia.silent

import android.content.SharedPreferences

internal class EnableAzanAction(private val prefs: SharedPreferences, private val activity: AzanSettingsActivity) : () -> Unit {
    /**
     * commit writes synchronously, so the stored flag is in place before the engine call and
     * render run.
     */
    override fun invoke() { prefs.edit().putBoolean("azan.enabled", true).commit(); AzanEngine(activity).changed(); activity.render() }
}
