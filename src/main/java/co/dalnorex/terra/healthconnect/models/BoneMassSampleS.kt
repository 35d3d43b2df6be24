/*
 * One timestamped bone mass reading, whose value may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BoneMassSampleS(
    val timestampInMilli: Long,
    val boneMass: Double?
)
