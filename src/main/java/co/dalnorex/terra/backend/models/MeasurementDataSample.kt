package co.dalnorex.terra.backend.models

/**
 * One body measurement; only what was measured at measurement_time is set, the rest stays null.
 */
data class MeasurementDataSample(
    var measurement_time: String? = null,
    var weight_kg: Double? = null,
    var height_cm: Double? = null,
    var bodyfat_percentage: Double? = null,
    var bone_mass_g: Double? = null,
    var lean_mass_g: Double? = null,
)
