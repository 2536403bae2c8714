package ir.mivavia.silent

/** Ordering rules for starting and restoring. */
object Lifecycle {
    /**
     * Runs arm and activate; if either throws, rollback is attempted and the start fails.
     * Display runs in its own block, so a display-only problem is reported as
     * `displayFailure` on an otherwise successful start.
     */
    fun start(arm: () -> Unit, activate: () -> Unit, rollback: () -> Unit, display: () -> Unit): StartOutcome {
        try {
            arm()
            activate()
        } catch (e: Exception) {
            // Rollback failing must not mask the original reason start() failed.
            val rb = try { rollback(); null } catch (r: Exception) { r }
            return StartOutcome(false, failure = e, rollbackFailure = rb)
        }
        // Display runs only after arm and activate succeed. Its failure leaves the start
        // successful.
        return try {
            display(); StartOutcome(true)
        } catch (e: Exception) {
            StartOutcome(true, displayFailure = e)
        }
    }

    /** true = restore the policy; only when it was touched and still matches what was applied. */
    fun restorePolicy(touched: Boolean, matchesApplied: Boolean): Boolean = touched && matchesApplied

    /**
     * true = restore the interruption filter; false = leave it. Guarded on two facts:
     * (1) the current filter must still be the applied one; and (2) a touched policy must
     * still match what was applied.
     */
    fun restoreFilter(current: Int, applied: Int, policyTouched: Boolean, policyMatches: Boolean): Boolean =
        current == applied && (!policyTouched || policyMatches)
}
