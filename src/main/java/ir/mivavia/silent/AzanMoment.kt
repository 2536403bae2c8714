/*
 * A prayer index with its time; key joins them as prayer:at.
 */
package ir.mivavia.silent

data class AzanMoment(val prayer: Int, val at: Long) { val key: String get() = "$prayer:$at" }
