/*
 * Two optional sleep durations in seconds: unmeasurable sleep and time in bed.
 */
package co.dalnorex.terra.backend.models

data class TerraOtherDurationsData(
    var duration_unmeasurable_sleep_seconds: Double? = null,
    var duration_in_bed_seconds: Double? = null
)
