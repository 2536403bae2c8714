/*
 * Saves the two feedback switches into the preference keys that DhikrClickListener checks on each
 * tap.
 */
package ir.mivavia.silent

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Switch

class SaveFeedbackListener internal constructor(
    private val prefs: SharedPreferences,
    private val sound: Switch,
    private val vibrate: Switch,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                prefs.edit()
                    .putBoolean("dhikr.clickSound", sound.isChecked)
                    .putBoolean("dhikr.clickVibration", vibrate.isChecked)
                    .apply()
    }
}
