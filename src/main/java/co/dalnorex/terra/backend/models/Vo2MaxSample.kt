/*
 * Pairs a string timestamp with a VO2 max reading; both default to null.
 */
package co.dalnorex.terra.backend.models

data class Vo2MaxSample(
        var timestamp: String? = null,
        var vo2max_ml_per_min_per_kg: Double? = null
)
