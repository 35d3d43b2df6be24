/*
 * Pairs a Long timestamp with systolic and diastolic readings, each nullable on its own, so one
 * can be present without the other.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodPressureSampleS(
    val timestampInMilli: Long,
    val systolic: Double?,
    val diastolic: Double?,
)
