/*
 * Stores one place with its coordinates and zone, and builds a PrayerPlace whose label is picked
 * by language.
 */
package ir.mivavia.silent

data class PlaceEntry(
    val id: Long,
    val country: String,
    val admin: String,
    val region: String,
    val district: String,
    val name: String,
    val fa: String,
    val ar: String,
    val latin: String,
    val latitude: Double,
    val longitude: Double,
    val zone: String
) {
    /**
     * For example, "fa-AF" with a blank fa gives name, and any unlisted code such as "de" also
     * gives name.
     */
    fun label(language: String) = when (language) {
        "fa", "fa-AF" -> fa.ifBlank { name }
        "ar" -> ar.ifBlank { name }
        "en" -> latin.ifBlank { name }
        else -> name
    }
    fun prayer(language: String) = PrayerPlace(label(language), latitude, longitude, zone)
}
