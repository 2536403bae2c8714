/*
 * One planned prelude: at is prayerAt minus duration; for example, 1,000,000 − 300,000 = 700,000.
 */
package ir.mivavia.silent

data class PreludeMoment(val prayer: Int, val prayerAt: Long, val duration: Long) {
    val at: Long get() = prayerAt - duration
    val key: String get() = "$prayer:$prayerAt"
}
