/*
 * Opens the voice chooser for one prayer and passes a ChooseVoiceCallback that shares the same
 * button reference.
 */
package ir.mivavia.silent

import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * The button is held in a Ref, so it can be assigned after this action is built; it is read only
 * when a track arrives.
 */
internal class ChooseVoiceAction(private val activity: AzanSettingsActivity, private val prayer: Int, private val voice: Ref.ObjectRef<Button>) : () -> Unit {
    override fun invoke() { activity.chooseVoice(prayer, ChooseVoiceCallback(voice, activity)) }
}
