/*
 * No-argument callback that turns editing back on in the editor.
 */
package ir.mivavia.silent

internal class EnableEditing(private val activity: CombinedEditorActivity) : Function0<Unit> {
    override fun invoke() { activity.setEditingEnabled(true) }
}
