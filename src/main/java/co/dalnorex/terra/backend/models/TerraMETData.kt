/*
 * Holds minutes per MET intensity band, an average level and a set of METSample readings.
 */
package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null except samples, which starts as an empty set.
 */
data class TerraMETData (
    var num_moderate_intensity_minutes: Double? = null,
    var num_low_intensity_minutes: Double? = null,
    var avg_level: Double? = null,
    var samples: Set<METSample>? = setOf(),
    var num_high_intensity_minutes: Double? = null,
    var num_inactive_minutes: Double? = null
)
