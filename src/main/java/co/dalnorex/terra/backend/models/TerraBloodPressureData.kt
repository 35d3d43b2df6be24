/*
 * Wraps a body record's blood pressure samples in a nullable set that starts empty rather than
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraBloodPressureData(
    var blood_pressure_samples: Set<BloodPressureSample>? = setOf()
)
