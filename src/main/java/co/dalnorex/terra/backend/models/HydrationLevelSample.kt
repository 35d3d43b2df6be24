package co.dalnorex.terra.backend.models

/**
 * Holds one hydration level sample; timestamp and level both default to null.
 */
data class HydrationLevelSample(
    var timestamp: String? = null,
    var hydration_level: Double? = null,
)
