/*
 * Flattens each page of heart rate records into the caller's set: a record holds a series of
 * samples, each added separately.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HRSampleS
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateCollector(private val hrSeries: MutableSet<HRSampleS>) : FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeartRateRecord>) {
        // The rate precedes the timestamp, and each sample keeps its own time, not the record's.
        response.records.forEach { record ->
            record.samples.forEach { sample ->
                hrSeries.add(
                    HRSampleS(
                        sample.beatsPerMinute,
                        sample.time.toEpochMilli(),
                    ),
                )
            }
        }
    }
}
