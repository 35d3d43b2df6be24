package co.dalnorex.terra.backend.models

/**
 * Null means no elevation gain was reported, not zero.
 */
data class TerraElevationData(
    var gain_actual_meters: Double? = null
)
