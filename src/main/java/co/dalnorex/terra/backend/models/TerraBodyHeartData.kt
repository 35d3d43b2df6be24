/*
 * Groups a body record's heart readings. Both sample sets start empty, and heart_rate_data starts
 * as a default instance.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyHeartData(
    var pulse_wave_velocity_samples: Set<PulseVelocitySample>? = setOf(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var afib_classifications_samples: Set<AFidClassificationSample>? = setOf()
)
