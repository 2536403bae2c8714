/*
 * Stops any running preview by calling AzanPlaybackService.stopPreview with the activity as
 * context.
 */
package ir.mivavia.silent

internal class StopPreviewAction(private val activity: AzanSettingsActivity) : () -> Unit {
    override fun invoke() { AzanPlaybackService.stopPreview(activity) }
}
