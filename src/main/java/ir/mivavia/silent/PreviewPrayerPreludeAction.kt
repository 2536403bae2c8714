/*
 * Previews the prelude chosen for one prayer; the key logic matches PreviewPrayerAction, and only
 * the toast text differs.
 */
package ir.mivavia.silent

internal class PreviewPrayerPreludeAction(private val activity: AzanSettingsActivity, private val prayer: Int) : () -> Unit {
    override fun invoke() {
        val alert = PrayerAlert(activity, prayer)
        // For example, with prelude "custom" and custom null, it toasts and returns; with custom
        // set for prayer 4, it previews prelude:4.
        val key = if (alert.prelude in AzanAudio.preludes.map { it.key }) alert.prelude else if (alert.prelude == "custom" && alert.custom != null) "prelude:" + prayer else { L.toast(activity, "\u0627\u0628\u062a\u062f\u0627 \u0641\u0627\u06cc\u0644 \u062f\u0639\u0627 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f"); return }
        activity.preview(key)
    }
}
