/*
 * Read-only watt value and timestampInMilli, both nullable; equality and copy come from the data
 * class.
 */
package co.dalnorex.terra.healthconnect.models

data class PowerSampleS(val watt:Double?, val timestampInMilli:Long?){}
