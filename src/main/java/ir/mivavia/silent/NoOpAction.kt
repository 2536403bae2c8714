/*
 * Shared function object whose invoke does nothing and returns Unit.
 */
package ir.mivavia.silent

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
