/*
 * Persists a per-prayer on/off switch, then notifies AzanEngine and refreshes the screen's
 * readiness state.
 */
package ir.mivavia.silent

import android.content.SharedPreferences
import android.widget.CompoundButton

internal class PrayerSwitchListener(private val prefs: SharedPreferences, private val prayer: Int, private val activity: AzanSettingsActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * For example, switching prayer 2 off commits azan.prayer.2 = false before the engine is
     * notified.
     */
    override fun onCheckedChanged(button: CompoundButton, on: Boolean) { prefs.edit().putBoolean("azan.prayer.$prayer", on).commit(); AzanEngine(activity).changed(); activity.refreshReadiness() }
}
