/*
 * Holds one timestamped pulse wave velocity, with both fields null by default.
 */
package co.dalnorex.terra.backend.models

data class PulseVelocitySample (
    var timestamp: String? = null,
    var pulse_wave_velocity_meters_per_second: Double? = null
        )
