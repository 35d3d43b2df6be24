/*
 * Holds a floors count as a Double with its timestampInMilli; both fields can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

data class FloorClimbedSampleS(var floors: Double, var timestampInMilli: Long) {}
