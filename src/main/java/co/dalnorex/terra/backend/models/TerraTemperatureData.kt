/*
 * Holds ambient, skin and body Celsius temperature samples as separate sets, each empty by
 * default.
 */
package co.dalnorex.terra.backend.models

data class TerraTemperatureData(
    var ambient_temperature_celsius: Set<TemperatureSample>? = setOf(),
    var skin_temperature_celsius: Set<TemperatureSample>? = setOf(),
    var body_temperature_celsius: Set<TemperatureSample>? = setOf()
)
