/*
 * Maps each page of oxygen saturation records to samples appended to the caller's set, one per
 * record.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class Spo2Collector(private val oxygenSatSeries: MutableSet<Spo2SampleS>) : FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<OxygenSaturationRecord>) {
        response.records.forEach {
            // The percentage, on a 0 to 100 scale such as 97.0, comes before the timestamp.
            oxygenSatSeries.add(
                Spo2SampleS(
                    it.percentage.value,
                    it.time.toEpochMilli(),
                ),
            )
        }
    }
}
