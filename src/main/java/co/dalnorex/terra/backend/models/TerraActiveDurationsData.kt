/*
 * Groups activity, rest and intensity durations in seconds with activity-level samples; every
 * field is mutable and may be null.
 */
package co.dalnorex.terra.backend.models

data class TerraActiveDurationsData(
    var activity_seconds: Double? = null,
    var low_intensity_seconds : Double?= null,
    var rest_seconds: Double? = null,
    var num_continuous_inactive_periods: Double? =null,
    var inactivity_seconds: Double? = null,
    var activity_levels_samples: Set<ActivityLevelSample>? = setOf(),
    var moderate_intensity_seconds: Double? = null,
    var vigorous_intensity_seconds: Double? = null,
)
