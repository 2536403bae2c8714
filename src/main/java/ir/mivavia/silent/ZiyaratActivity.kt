/*
 * Runs QiblaActivity with its salam flag overridden to true.
 */
package ir.mivavia.silent

class ZiyaratActivity : QiblaActivity() {
    override val salam: Boolean
        get() = true
}
