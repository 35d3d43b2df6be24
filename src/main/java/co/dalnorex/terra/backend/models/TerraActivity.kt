/*
 * Holds one activity record as seventeen nullable sections, each defaulting to a new empty
 * instance of its own section type.
 */
package co.dalnorex.terra.backend.models

/**
 * Defaults are evaluated on each constructor call, so default-built activities never share section
 * objects, and a section is null only when set so. The generated copy() is shallow, so copies
 * share their section objects.
 */
data class TerraActivity(
    var oxygen_data: TerraOxygenData? = TerraOxygenData(),
    var calories_data: TerraCaloriesData? = TerraCaloriesData(),
    var position_data: TerraPositionData? = TerraPositionData(),
    var distance_data: TerraDistanceData? = TerraDistanceData(),
    var work_data: TerraWorkData? = TerraWorkData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var TSS_data: TerraTSSData? = TerraTSSData(),
    var metadata: TerraActivityMetaData? = TerraActivityMetaData(),
    var movement_data: TerraMovementData? = TerraMovementData(),
    var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var polyline_map_data: TerraPolylineMapData? = TerraPolylineMapData(),
    var MET_data: TerraMETData? = TerraMETData(),
    var power_data: TerraPowerData? = TerraPowerData(),
    var strain_data: TerraStrainData? = TerraStrainData(),
    var energy_data: TerraEnergyData? = TerraEnergyData(),
    var lap_data: TerraLapData? = TerraLapData()
)
