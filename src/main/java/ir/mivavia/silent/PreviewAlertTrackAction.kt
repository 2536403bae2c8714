/*
 * Previews the track configured for one prayer by reading it from a fresh PrayerAlert and passing
 * it to activity.preview.
 */
package ir.mivavia.silent

internal class PreviewAlertTrackAction(private val activity: AzanSettingsActivity, private val prayer: Int) : () -> Unit {
    override fun invoke() { activity.preview(PrayerAlert(activity, prayer).track) }
}
