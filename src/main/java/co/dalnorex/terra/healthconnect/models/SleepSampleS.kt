/*
 * Holds one sleep stage, as text, over a millisecond start-to-end span.
 */
package co.dalnorex.terra.healthconnect.models

data class SleepSampleS(
    var stage: String,
    var startTimestampInMilli: Long,
    var endTimestampInMilli: Long,
)
