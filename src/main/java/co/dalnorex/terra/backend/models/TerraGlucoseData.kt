package co.dalnorex.terra.backend.models

/**
 * Samples default to an empty set; equal samples are kept once.
 */
data class TerraGlucoseData(
    var detailed_blood_glucose_samples: Set<GlucoseDataSample>? = setOf()
)
