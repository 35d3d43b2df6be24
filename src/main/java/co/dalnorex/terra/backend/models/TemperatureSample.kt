/*
 * Holds one temperature reading in Celsius with its timestamp stored as plain text.
 */
package co.dalnorex.terra.backend.models

data class TemperatureSample(
    var temperature_celsius: Double? = null,
    var timestamp: String? = null,
)
