/*
 * Saves the volume-stop toggle under azan.volumeStop with a synchronous commit.
 */
package ir.mivavia.silent

import android.content.SharedPreferences
import android.widget.CompoundButton

internal class VolumeStopListener(private val prefs: SharedPreferences) : CompoundButton.OnCheckedChangeListener {
    /**
     * Unlike the other listeners here, it does not notify AzanEngine or redraw the screen.
     */
    override fun onCheckedChanged(button: CompoundButton, v: Boolean) { prefs.edit().putBoolean("azan.volumeStop", v).commit() }
}
