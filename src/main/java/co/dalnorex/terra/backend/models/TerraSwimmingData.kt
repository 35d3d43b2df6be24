/*
 * Holds optional pool length, lap and stroke counts, each defaulting to null.
 */
package co.dalnorex.terra.backend.models

data class TerraSwimmingData(
    var pool_length_meters: Double? = null,
    var num_laps: Double? = null,
    var num_strokes: Double? = null
)
