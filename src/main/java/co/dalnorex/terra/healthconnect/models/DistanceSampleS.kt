/*
 * Pairs a millisecond timestamp with a distance in metres, possibly null.
 */
package co.dalnorex.terra.healthconnect.models

data class DistanceSampleS(
    val timestampInMilli: Long,
    var distanceM: Double?
)
