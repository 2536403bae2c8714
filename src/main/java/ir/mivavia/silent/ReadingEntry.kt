/*
 * Holds one reading's metadata as parsed from the catalog index.
 */
package ir.mivavia.silent

data class ReadingEntry(
    val id: String,
    val title: String,
    val category: String,
    val source: String,
    val credit: String,
    val verses: Int,
)
