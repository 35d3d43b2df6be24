package co.dalnorex.terra.backend.models

/**
 * Summary figures and the detailed samples; both default to empty instances.
 */
data class TerraHeartRateData(
    var summary: TerraHeartRateSummaryData? = TerraHeartRateSummaryData(),
    var detailed: TerraHeartRateDetailedData? = TerraHeartRateDetailedData()
)
