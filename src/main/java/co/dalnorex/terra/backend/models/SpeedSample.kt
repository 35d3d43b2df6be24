/*
 * Holds one speed sample; the speed is kept as a String, not a number.
 */
package co.dalnorex.terra.backend.models

data class SpeedSample (
    var timestamp: String? = null,
    var speed_meters_per_seconds: String? = null,
    var timer_duration_seconds: Double? = null
)
