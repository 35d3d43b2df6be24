/*
 * Holds a single nullable strain level, null until a value is set.
 */
package co.dalnorex.terra.backend.models

data class TerraStrainData(
    var strain_level: Double? = null,
)
