/*
 * A track callback that does nothing, for callers that must supply one but discard the choice.
 */
package ir.mivavia.silent

internal object IgnoreTrackAction : (AzanTrack) -> Unit { override fun invoke(track: AzanTrack) { } }
