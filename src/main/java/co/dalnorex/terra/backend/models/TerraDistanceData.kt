/*
 * Pairs distance summary and detailed data, both defaulting to new empty instances, not null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceData(
  var summary: TerraDistanceSummaryData? = TerraDistanceSummaryData(),
  var detailed: TerraDistanceDetailedData? = TerraDistanceDetailedData()
)
