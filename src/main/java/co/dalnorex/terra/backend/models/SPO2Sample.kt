package co.dalnorex.terra.backend.models

/**
 * Summary:  Blood Oxygen Saturation Samples
 * - timestamp: Sample datetime
 * - percentage: Blood oxygen saturation (SpO2) level in percentage
 */
data class SPO2Sample (
    var timestamp: String? = null,
    var percentage: Double? = null,
        )
