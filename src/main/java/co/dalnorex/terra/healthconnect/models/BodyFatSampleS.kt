/*
 * One timestamped body fat value; identical samples merge inside a Set.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyFatSampleS(
    val timestampInMilli: Long,
    val bodyFat: Double?
)
