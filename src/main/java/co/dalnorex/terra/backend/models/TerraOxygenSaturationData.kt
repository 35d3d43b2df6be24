package co.dalnorex.terra.backend.models

/**
 * Samples default to empty and times to null; nothing checks that start_time precedes end_time.
 */
data class TerraOxygenSaturationData
/**
 * Constructor to be used with named parameters
 */
    (
    var samples: Set<SPO2Sample>? = emptySet(),
    /* Timestamp string indicating the time at which the last sample was taken */
    var end_time: String? = null,
    /*  Timestamp string indicating the time at which the first sample was taken*/
    var start_time: String? = null
)
