/*
 * Pairs an oxygen saturation percentage, possibly null, with its millisecond timestamp.
 */
package co.dalnorex.terra.healthconnect.models

data class Spo2SampleS (
    var Spo2Percentage: Double?,
    var timestampInMilli: Long
)
