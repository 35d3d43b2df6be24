/*
 * Holds one step sample; the step count is a nullable Double, null by default.
 */
package co.dalnorex.terra.backend.models

data class StepSample (
    var steps: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null
        )
