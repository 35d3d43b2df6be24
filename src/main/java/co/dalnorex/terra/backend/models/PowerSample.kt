/*
 * Holds one power reading, with all fields nullable and null by default.
 */
package co.dalnorex.terra.backend.models

data class PowerSample (
    var watts: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null,
        )
