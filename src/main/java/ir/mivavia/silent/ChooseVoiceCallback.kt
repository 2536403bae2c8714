/*
 * Puts the chosen track's name on the voice button and then tells AzanEngine the settings changed.
 */
package ir.mivavia.silent

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class ChooseVoiceCallback(private val voice: Ref.ObjectRef<Button>, private val activity: AzanSettingsActivity) : (AzanTrack) -> Unit {
    /**
     * If the button reference is still null, this throws UninitializedPropertyAccessException
     * before any text is set.
     */
    override fun invoke(track: AzanTrack) { (voice.element ?: throw UninitializedPropertyAccessException("lateinit property voice has not been initialized")).text = track.name; AzanEngine(activity).changed() }
}
