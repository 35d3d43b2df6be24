/*
 * Holds a day's distance figures: the numeric counts start null, while the swimming, elevation and
 * detailed sections start as empty instances.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyDistanceData(
    var floors_climbed: Double? = null,
    var swimming: TerraSwimmingData? = TerraSwimmingData(),
    var elevation: TerraElevationData? = TerraElevationData(),
    var distance_meters: Double? = null,
    var steps: Double? = null,
    var detailed: TerraDistanceDetailedData? = TerraDistanceDetailedData()
)
