/*
 * Holds one weight reading with a millisecond timestamp, where weight may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class WeightSampleS(
    val timestampInMilli: Long,
    val weight: Double?
)
