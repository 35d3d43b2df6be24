/*
 * Pairs a Long timestamp with a bmr reading that may be null; as a data class, samples compare by
 * value.
 */
package co.dalnorex.terra.healthconnect.models

data class BMRSampleS(
    val timestampInMilli: Long,
    val bmr: Double?,
)
