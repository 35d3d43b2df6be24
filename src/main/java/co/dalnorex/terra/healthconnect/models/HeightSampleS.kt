/*
 * Read-only pair of a timestampInMilli and a height that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class HeightSampleS(val timestampInMilli:Long, val height: Double?) {}
