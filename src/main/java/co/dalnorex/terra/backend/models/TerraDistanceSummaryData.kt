/*
 * Distance summary whose numeric fields default to null, while swimming and elevation default to
 * new empty objects.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceSummaryData(
  var floors_climbed: Double? = null,
  var swimming: TerraSwimmingData? = TerraSwimmingData(),
  var elevation: TerraElevationData? = TerraElevationData(),
  var distance_meters: Double? = null,
  var steps: Double? = null
)
