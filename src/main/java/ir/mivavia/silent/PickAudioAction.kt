/*
 * Launches the system document picker for audio on behalf of one prayer, after storing that prayer
 * in activity.pickingPrayer.
 */
package ir.mivavia.silent

import android.content.Intent

internal class PickAudioAction(private val activity: AzanSettingsActivity, private val prayer: Int) : () -> Unit {
    /**
     * Read and persistable-read grants let the returned URI's access be kept. Request code 86 tags
     * the result. runCatching turns any failure to launch into a fixed toast.
     */
    override fun invoke() { activity.pickingPrayer = prayer; activity.runCatching { activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 86) }.onFailure { L.toast(activity, "\u0627\u0646\u062a\u062e\u0627\u0628\u06af\u0631 \u0641\u0627\u06cc\u0644 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a") } }
}
