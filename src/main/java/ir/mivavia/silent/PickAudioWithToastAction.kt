/*
 * Launches the system document picker for audio for one prayer, recording the prayer in
 * activity.pickingPrayer before the launch.
 */
package ir.mivavia.silent

import android.content.Intent

internal class PickAudioWithToastAction(private val activity: AzanSettingsActivity, private val prayer: Int) : () -> Unit {
    /**
     * Uses the same intent and request code 86 as PickAudioAction. It catches only Exception, not
     * every Throwable, and shows a different fixed toast when no picker can start.
     */
    override fun invoke() { activity.pickingPrayer = prayer; try { activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 86) } catch (_: Exception) { L.toast(activity, "\u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u062f\u0631 \u06af\u0648\u0634\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a") } }
}
