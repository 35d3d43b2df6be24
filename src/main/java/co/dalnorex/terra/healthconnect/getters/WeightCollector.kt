/*
 * Maps each page of weight records to samples appended to a caller-owned set, one per record.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.WeightSampleS
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class WeightCollector(private val weightSeries: MutableSet<WeightSampleS>) : FlowCollector<ReadRecordsResponse<WeightRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<WeightRecord>) {
        response.records.forEach {
            // Timestamp first, then weight converted to kilograms, so a 154 pound record yields
            // about 69.85.
            weightSeries.add(
                WeightSampleS(
                    it.time.toEpochMilli(),
                    it.weight.inKilograms,
                ),
            )
        }
    }
}
