/*
 * Describes a sensor's state and status with its serial, glucose data, last reading and device
 * data; the secondary constructor averages the detailed samples' glucose values into last_reading,
 * so an empty sample list gives 0.0.
 */
package co.dalnorex.terra.fsl.models

import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData

data class FSLSensorDetails(
    val sensor_state: String,
    val status: String,
    var serial_number: String = "",
    var data: TerraGlucoseData = TerraGlucoseData(),
    var last_reading : Double? = null,
    var device_data : TerraDeviceData = TerraDeviceData(manufacturer = "Abbott")
) {

    // last_reading is the mean of the detailed glucose samples, or null when there are none
    constructor(
        sensor_state: String,
        status: String,
        serial_number: String,
        data: TerraGlucoseData,
        device_data: TerraDeviceData
    ) : this(
        sensor_state,
        status,
        serial_number,
        data,
        data.detailed_blood_glucose_samples?.stream()?.mapToDouble { it.glucoseValue }?.average()?.orElse(0.0),
        device_data
    )

    companion object {
        // Builds a placeholder with state UNKNOWN and status error; serial stays empty, data and
        // device data keep their defaults, and last_reading is null.
        fun errorReading() : FSLSensorDetails {
            return FSLSensorDetails(
                sensor_state = "UNKNOWN",
                status = "error"
            )
        }
    }
}
