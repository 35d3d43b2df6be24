/*
 * Pairs two nullable sample sets, empty by default, with a water total that defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraHydrationData(
    var hydration_level: Set<HydrationLevelSample>? = setOf(),
    var hydration_kg: Set<HydrationMeasurementSample>? = setOf(),
    var water_consumption_ml: Double? = null
)
