/*
 * Pairs a fixed timestampInMilli with an elevationM value that may be null and can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

data class ElevationSampleS(val timestampInMilli:Long, var elevationM: Double?) {}
