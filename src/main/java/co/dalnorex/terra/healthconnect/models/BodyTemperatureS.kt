/*
 * One timestamped temperature reading; identical readings merge inside a Set.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyTemperatureS(
    val timestampInMilli: Long,
    val temperature: Double?
)
