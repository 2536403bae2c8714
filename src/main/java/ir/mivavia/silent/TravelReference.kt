/*
 * One reference entry; each sources pair holds a display label, then a URL.
 */
package ir.mivavia.silent

data class TravelReference(
    val key: String,
    val name: String,
    val summary: String,
    val sources: List<Pair<String, String>>
)
