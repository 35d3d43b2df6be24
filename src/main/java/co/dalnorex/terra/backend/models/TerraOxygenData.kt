package co.dalnorex.terra.backend.models

/**
 * Sample sets default to empty yet accept null, so treat both as no samples; equal samples are
 * stored only once.
 */
data class TerraOxygenData
/**
 * Constructor to be used with named parameters
 */
    (
    /* The average blood oxygen saturation percentage of hemoglobin (SpO2) */
    var avg_saturation_percentage: Double? = null,
    /* The maximal oxygen consumption, in millilitres of oxygen used
    per kilogram of body weight per minute. Also known as maximal oxygen uptake (VO2Max) */
    var vo2max_ml_per_min_per_kg: Double? = null,
    /* A list of individual samples of the SpO2. */
    var saturation_samples: Set<OxygenSaturationSample>? = emptySet(),
    /*  A list of individual samples of the VO2Max.*/
    var vo2_samples: Set<Vo2MaxSample>? = emptySet()
)
