/*
 * Maps each page of HRV RMSSD records to one sample per record, appended to a set the caller
 * supplies.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HRVSampleS
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class HrvCollector(private val hrvSeries: MutableSet<HRVSampleS>) : FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
        response.records.forEach {
            // The value in milliseconds comes before the timestamp here, the reverse of the body
            // measurement collectors.
            hrvSeries.add(
                HRVSampleS(
                    it.heartRateVariabilityMillis,
                    it.time.toEpochMilli(),
                ),
            )
        }
    }
}
