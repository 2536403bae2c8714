/*
 * A shared action that does nothing when invoked and returns Unit.
 */
package ir.mivavia.silent

internal object ToggleNoopAction : () -> Unit {
    override fun invoke() = Unit
}
