/*
 * Pairs a timestamp string with a hydration mass in kilograms, and either may be null.
 */
package co.dalnorex.terra.backend.models

data class HydrationMeasurementSample(
    var timestamp: String? = null,
    var hydration_kg: Double? = null
)
