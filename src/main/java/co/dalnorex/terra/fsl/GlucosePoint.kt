/*
 * Carries one reading: raw and final value and temperature, a temperature adjustment and an error
 * flag.
 */
package co.dalnorex.terra.fsl

data class GlucosePoint(
    var id: Double,
    var date: Double, // timestamp
    var rawValue: Double,
    var rawTemperature: Double,
    var temperatureAdjustment: Double,
    var hasError: Boolean,
    var value: Double,
    var temperature: Double
)
