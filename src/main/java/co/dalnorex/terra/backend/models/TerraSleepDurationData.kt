/*
 * Holds mutable sleep duration figures, with each field nullable and settable after construction.
 */
package co.dalnorex.terra.backend.models

/**
 * Nested groups default to fresh empty objects and samples to an empty set, not null.
 */
data class TerraSleepDurationData(
    var sleep_efficiency: Double? = null,
    var awake: TerraAwakeDurationsData? = TerraAwakeDurationsData(),
    var other: TerraOtherDurationsData? = TerraOtherDurationsData(),
    var asleep: TerraAsleepDurationData? = TerraAsleepDurationData(),
    var hypnogram_samples: Set<HypnogramSample>? = emptySet(),
)
