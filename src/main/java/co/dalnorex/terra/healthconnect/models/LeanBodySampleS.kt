/*
 * Read-only pair of a timestampInMilli and a leanBodyMass that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class LeanBodySampleS(val timestampInMilli:Long, val leanBodyMass: Double?) {}
