/*
 * Holds one elevation reading, its timestamp and timer duration; every field may be null.
 */
package co.dalnorex.terra.backend.models

data class ElevationSample(
    var elev_meters: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null,
)
