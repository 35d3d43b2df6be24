/*
 * Holds mutable stress totals: durations in seconds, average and maximum level, and stress
 * samples.
 */
package co.dalnorex.terra.backend.models

/**
 * Numbers default to null; samples default to an empty set.
 */
data class TerraStressData(
    var medium_stress_duration_seconds: Double? = null,
    var low_stress_duration_seconds: Double? = null,
    var avg_stress_level: Double? = null,
    var activity_stress_duration_seconds: Double? = null,
    var rest_stress_duration_seconds: Double? = null,
    var stress_duration_seconds: Double? = null,
    var max_stress_level: Double? = null,
    var high_stress_duration_seconds: Double? = null,
    var samples: Set<StressSample>? = setOf()
)
