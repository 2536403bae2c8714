package ir.mivavia.silent

// A named location with its coordinates and time zone.
data class PrayerPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val zone: String = "Asia/Tehran",
)
