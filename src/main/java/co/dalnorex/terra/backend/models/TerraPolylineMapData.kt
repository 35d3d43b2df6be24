package co.dalnorex.terra.backend.models

/**
 * The polyline string is stored undecoded and is null by default.
 */
data class TerraPolylineMapData
/**
 * Constructor to be used with named parameters
 */
    (
    var summary_polyline: String? = null
)
