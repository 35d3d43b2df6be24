/*
 * Holds seven nullable heart rate summary figures, all null by default so any subset may be
 * filled.
 */
package co.dalnorex.terra.backend.models

/**
 * Equality compares all seven fields, nulls included.
 */
data class TerraHeartRateSummaryData(
    var user_hr_max: Double? = null,
    var min_hr: Double? = null,
    var avg_hr_variability_sdnn: Double? = null,
    var avg_hr_variability_rmssd: Double? = null,
    var avg_hr: Double? = null,
    var resting_hr: Double? = null,
    var max_hr: Double? = null,
)
