package co.dalnorex.terra.backend.models

/**
 * amount is only meaningful alongside unit; either may be null.
 */
data class TerraQuantityData
/**
 * Constructor to be used with named parameters
 */
    (
    /* Unit code of the amount */
    var unit: Int? = null,
    var amount: Double? = null
)
