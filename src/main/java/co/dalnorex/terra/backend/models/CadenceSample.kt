package co.dalnorex.terra.backend.models

/**
 * Cadence in revolutions (or steps) per minute; both fields default to null.
 */
data class CadenceSample(
    var timestamp: String? = null,
    var cadence_rpm: Double? = null,
)
