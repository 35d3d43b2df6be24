/*
 * Pairs a whole-number hr, stored as Long, with its timestampInMilli; both can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

data class HRSampleS(var hr: Long, var timestampInMilli: Long) {}
