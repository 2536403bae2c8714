/*
 * Decides whether compass data can be trusted. ready needs accuracy level 2 or 3, a field of 10 to
 * 100, sample and orientation times within two seconds, no tilt, and any heading error
 * non-negative. locationReady accepts accuracy 0.1 to 50, at most two minutes old.
 */
package ir.mivavia.silent

class CompassTrust {

    fun reset() = Unit

    fun ready(
        now: Long,
        magneticLevel: Int,
        field: Double,
        expectedField: Double,
        sampleTime: Long,
        orientationTime: Long,
        tilted: Boolean,
        headingError: Double?,
    ): Boolean = magneticLevel in 2..3 &&
        field.isFinite() && field in 10.0..100.0 &&
        now - sampleTime in 0..2_000 &&
        now - orientationTime in 0..2_000 &&
        !tilted &&
        (headingError == null || (headingError.isFinite() && headingError >= 0.0))

    companion object {
        fun locationReady(accuracy: Float, ageMs: Long): Boolean =
            accuracy.isFinite() &&
                accuracy in 0.1f..50f &&
                ageMs in 0..120_000
    }
}
