/*
 * Elevation, distance and step sample sets, each defaulting to empty rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceDetailedData(
  var elevation_samples: Set<ElevationSample>? = emptySet(),
  var distance_samples: Set<DistanceSample>? = emptySet(),
  var step_samples: Set<StepSample>? = emptySet()
)
