/*
 * Smooths raw compass headings: a reading within 0.8 of the held value is ignored, larger changes
 * are eased in exponentially, and each step has a speed limit. A gap over two seconds, or a clock
 * that runs backwards, restarts the value from the raw reading.
 */
package ir.mivavia.silent

class CompassHeadingFilter {
    private var value: Double? = null
    private var at = 0L

    fun reset() {
        value = null
        at = 0
    }

    fun update(raw: Double, now: Long): Double {
        require(raw.isFinite())
        val current = value
        if (current == null || now - at > 2_000 || now < at) {
            value = QiblaMath.normalize(raw)
            at = now
            return value!!
        }

        val dt = (now - at).coerceIn(0, 500)
        at = now
        val delta = QiblaMath.delta(raw, current)
        val dead = 0.8
        val corrected = if (kotlin.math.abs(delta) <= dead) {
            0.0
        } else {
            (delta - kotlin.math.sign(delta) * dead) * (
                1.0 - kotlin.math.exp(-dt / 350.0)
            )
        }
        // The cap grows with elapsed time; dt clamped to 500 allows a step of at most 120.
        val maxStep = dt * 0.24
        value = QiblaMath.normalize(current + corrected.coerceIn(-maxStep, maxStep))
        return value!!
    }
}
