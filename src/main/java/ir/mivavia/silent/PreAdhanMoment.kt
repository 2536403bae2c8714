package ir.mivavia.silent

/** A scheduled minutes-before adhan announcement. */
data class PreAdhanMoment(
    /** Index of the prayer this announcement leads up to. */
    val prayer: Int,
    /** Absolute epoch-millis of the prayer's adhan. */
    val prayerAt: Long,
    /** How many minutes before the adhan the announcement is given. */
    val minutes: Int,
) {
    /** Absolute epoch-millis at which the pre-announcement fires. */
    val at: Long get() = prayerAt - minutes * 60_000L

    /** Stable identity of this exact scheduled announcement: one per prayer/time/offset. */
    val key: String get() = "$prayer:$prayerAt:$minutes"
}
