/*
 * Holds one cadence reading with its millisecond timestamp; either value may be null and neither
 * can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

data class CadenceSampleS(val cadence: Double?, val timestampInMilli: Long?)
