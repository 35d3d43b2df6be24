/*
 * Groups three nullable sets of heart rate samples, each empty by default rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraHeartRateDetailedData(
  var hrv_samples_sdnn: Set<HRVSampleSDNN>? = setOf(),
  var hrv_samples_rmssd: Set<HRVSampleRMSSD>? = setOf(),
  var hr_samples: Set<HRSample>? = setOf()
)
