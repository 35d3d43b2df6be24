/*
 * Holds one lap's start time, distance in meters and calories, each nullable.
 */
package co.dalnorex.terra.backend.models

data class LapSample (
    var start_time: String? = null,
    var distance_meters: Double? = null,
    var calories: Double? = null
)
