/*
 * Holds one blood glucose reading with timestamp and flag, each nullable.
 */
package co.dalnorex.terra.backend.models

data class GlucoseDataSample(
    var timestamp: String? = null,
    var blood_glucose_mg_per_dL: Double? = null,
    var glucose_level_flag: Int? = null,
) {
    /**
     * Yields 0.0 when blood_glucose_mg_per_dL is null, so it never returns null.
     */
    val glucoseValue: Double
        get() = blood_glucose_mg_per_dL ?: 0.0
}
