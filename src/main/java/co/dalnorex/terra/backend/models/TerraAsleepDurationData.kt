/*
 * Groups sleep-stage durations in seconds and a REM event count held as Double; each field is
 * nullable with a null default.
 */
package co.dalnorex.terra.backend.models

data class TerraAsleepDurationData(
    var duration_deep_sleep_state_seconds: Double? = null,
    var duration_REM_sleep_state_seconds: Double? = null,
    var duration_asleep_state_seconds: Double? = null,
    var num_REM_events: Double? = null,
    var duration_light_sleep_state_seconds: Double? = null,
)
