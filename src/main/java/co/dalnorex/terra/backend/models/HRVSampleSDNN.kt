/*
 * Holds one hrv_sdnn value with its timestamp; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HRVSampleSDNN(
    var timestamp: String? = null,
    var hrv_sdnn: Double? = null,
)
