/*
 * Groups one day's stress, heart rate, activity, device, distance and calories sections as nested
 * types.
 */
package co.dalnorex.terra.backend.models

/**
 * Each section defaults to a new empty instance rather than null, though null can still be
 * assigned.
 */
data class TerraDaily(
    var stress_data: TerraStressData? = TerraStressData(),
    var metadata: TerraDailyMetaData? = TerraDailyMetaData(),
    var MET_data: TerraMETData? = TerraMETData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var distance_data: TerraDailyDistanceData? = TerraDailyDistanceData(),
    var calories_data: TerraCaloriesData? = TerraCaloriesData()
)
