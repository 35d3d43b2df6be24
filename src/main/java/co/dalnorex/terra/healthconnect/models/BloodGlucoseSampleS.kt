/*
 * Pairs a Long timestamp with a blood glucose level that may be null; as a data class, samples
 * compare by value.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodGlucoseSampleS(
    val timestampInMilli: Long,
    val bloodGlucodeLevel: Double?,
)
