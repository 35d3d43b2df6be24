package co.dalnorex.terra.backend.models

/**
 * Both fields default to null; timestamp stays unparsed text.
 */
data class BreathSample(
    var timestamp: String? = null,
    var breaths_per_min: Double? = null,
)
