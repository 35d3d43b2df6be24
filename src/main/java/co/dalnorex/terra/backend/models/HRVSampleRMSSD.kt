/*
 * Holds one hrv_rmssd value with its timestamp; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HRVSampleRMSSD(
    var timestamp: String? = null,
    var hrv_rmssd: Double? = null,
)
