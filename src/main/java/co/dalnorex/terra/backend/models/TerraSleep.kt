/*
 * Collects one sleep record's temperature, duration, metadata, respiration, heart rate and
 * readiness sections.
 */
package co.dalnorex.terra.backend.models

/**
 * Each section defaults to a newly built empty object, so a no-argument instance has no null
 * sections.
 */
data class TerraSleep(
    var temperature_data: TerraSleepTemperatureData? = TerraSleepTemperatureData(),
    var sleep_durations_data: TerraSleepDurationData? = TerraSleepDurationData(),
    var metadata: TerraSleepMetaData? = TerraSleepMetaData(),
    var respiration_data: TerraRespirationData? = TerraRespirationData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var readiness_data: TerraReadinessData? = TerraReadinessData()
)
