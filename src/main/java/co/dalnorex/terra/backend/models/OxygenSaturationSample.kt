package co.dalnorex.terra.backend.models

/**
 * SpO2 in percent; both fields default to null.
 */
data class OxygenSaturationSample(
    var timestamp: String? = null,
    var percentage: Double? = null,
)
