/*
 * Previews the prelude chosen for one prayer, or toasts a fixed prompt when nothing playable is
 * chosen.
 */
package ir.mivavia.silent

internal class PreviewPrayerAction(private val activity: AzanSettingsActivity, private val prayer: Int) : () -> Unit {
    override fun invoke() {
        val alert = PrayerAlert(activity, prayer)
        // A built-in prelude key is previewed as is. A custom prelude with a file set becomes
        // "prelude:" plus the index, e.g. prelude:3. Anything else toasts and returns without a
        // preview.
        val key = if (alert.prelude in AzanAudio.preludes.map { it.key }) alert.prelude
        else if (alert.prelude == "custom" && alert.custom != null) "prelude:" + prayer else {
            L.toast(activity, "\u0627\u0628\u062a\u062f\u0627 \u06cc\u06a9 \u062f\u0639\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f")
            return
        }
        activity.preview(key)
    }
}
