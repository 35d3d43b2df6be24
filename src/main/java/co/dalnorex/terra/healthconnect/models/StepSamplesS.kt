/*
 * Records a step count at a single millisecond timestamp.
 */
package co.dalnorex.terra.healthconnect.models

data class StepSamplesS (
    var steps: Long,
    var timestampInMilli: Long
)
