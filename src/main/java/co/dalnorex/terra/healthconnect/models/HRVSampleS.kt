/*
 * Holds a fractional hrv reading and its timestampInMilli; both fields can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

data class HRVSampleS(var hrv: Double, var timestampInMilli: Long) {}
