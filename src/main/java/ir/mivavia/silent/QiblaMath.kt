/*
 * Great-circle helpers give the direction and distance from a latitude and longitude to the point
 * KAABA_LAT, KAABA_LON, plus the angle wrapping the compass view uses.
 */
package ir.mivavia.silent

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object QiblaMath {
    const val KAABA_LAT = 21.422487
    const val KAABA_LON = 39.826206
    /**
     * Wraps into [0, 360) even for negatives: -30 gives 330.
     */
    fun normalize(degrees: Double): Double = ((degrees % 360) + 360) % 360
    /**
     * Signed turn from heading to target, in [-180, 180) for inputs in 0..360: target 10 and
     * heading 350 give 200 - 180 = 20.
     */
    fun delta(target: Double, heading: Double): Double = ((target - heading + 540) % 360) - 180
    fun bearing(latitude: Double, longitude: Double): Double? {
        // Null within 20.0 of the target or at a pole; distance also throws for out-of-range
        // coordinates.
        if (distance(latitude, longitude) < 20.0 || abs(latitude) >= 89.99999) return null
        val lat = Math.toRadians(latitude)
        val target = Math.toRadians(KAABA_LAT)
        val deltaLon = Math.toRadians(KAABA_LON - longitude)
        val y = sin(deltaLon) * cos(target)
        val x = cos(lat) * sin(target) - sin(lat) * cos(target) * cos(deltaLon)
        if (hypot(x, y) < 1e-10) return null
        return normalize(Math.toDegrees(atan2(y, x)))
    }
    fun distance(latitude: Double, longitude: Double): Double {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        val lat = Math.toRadians(latitude)
        val target = Math.toRadians(KAABA_LAT)
        val deltaLat = target - lat
        val deltaLon = Math.toRadians(KAABA_LON - longitude)
        val haversine = sin(deltaLat / 2).pow(2) +
            cos(lat) * cos(target) * sin(deltaLon / 2).pow(2)
        // Clamping keeps rounding from pushing a sqrt argument below zero.
        val normalized = haversine.coerceIn(0.0, 1.0)
        val angle = 2 * atan2(sqrt(normalized), sqrt((1 - normalized).coerceIn(0.0, 1.0)))
        return 6_371_008.8 * angle
    }

    /**
     * Adds declination and wraps: 350 plus 15 gives 5.
     */
    fun trueHeading(magnetic: Double, declination: Double): Double = normalize(magnetic + declination)
}
