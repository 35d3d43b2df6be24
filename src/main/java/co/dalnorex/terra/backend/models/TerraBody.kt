/*
 * Groups one body record's health categories. Each field is nullable but defaults to a fresh empty
 * instance of its type, so a record built with no arguments has no null sections.
 */
package co.dalnorex.terra.backend.models

data class TerraBody(
    var oxygen_data: TerraOxygenData? = TerraOxygenData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var measurements_data: TerraMeasurementsData? = TerraMeasurementsData(),
    var temperature_data: TerraTemperatureData? = TerraTemperatureData(),
    var hydration_data: TerraHydrationData? = TerraHydrationData(),
    var blood_pressure_data: TerraBloodPressureData? = TerraBloodPressureData(),
    var heart_data: TerraBodyHeartData? = TerraBodyHeartData(),
    var metadata: TerraBodyMetaData? = TerraBodyMetaData(),
    var glucose_data: TerraGlucoseData? = TerraGlucoseData()
)
