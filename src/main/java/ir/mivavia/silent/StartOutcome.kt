/*
 * Start flag plus optional start, rollback and display exceptions.
 */
package ir.mivavia.silent

data class StartOutcome(
    val started: Boolean,
    val failure: Exception? = null,
    val rollbackFailure: Exception? = null,
    val displayFailure: Exception? = null
)
