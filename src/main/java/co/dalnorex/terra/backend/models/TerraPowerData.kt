package co.dalnorex.terra.backend.models

/**
 * Both figures are stored as given; nothing here derives them from power_samples.
 */
data class TerraPowerData
/**
 * Constructor to be used with named parameters
 */
    (
    /* The average number of watts recorded */
    var avg_watts: Double? = null,
    var power_samples: Set<PowerSample>? = emptySet(),
    /*  The max number of watts recorded */
    var max_watts: Double? = null
)
