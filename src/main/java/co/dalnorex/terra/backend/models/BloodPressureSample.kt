package co.dalnorex.terra.backend.models

/**
 * Pressures are in mmHg; every field defaults to null.
 */
data class BloodPressureSample(
    var timestamp: String? = null,
    var systolic_bp: Double? = null,
    var diastolic_bp: Double? = null,
)
