/*
 * Pairs a fixed millisecond timestamp with a speed that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class SpeedSampleS (
    val timestampInMilli: Long,
    var speed: Double?
        )
