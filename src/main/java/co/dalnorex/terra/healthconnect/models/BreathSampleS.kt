/*
 * Holds one breathing-rate reading, breaths per minute with a millisecond timestamp; both fields
 * can be reassigned after construction.
 */
package co.dalnorex.terra.healthconnect.models

data class BreathSampleS(
    var breathPerMin: Double,
    var timestampInMilli: Long
)
