/*
 * Maps each page of body fat records to samples and adds them to a shared set passed in at
 * construction; emit only appends.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BodyFatCollector(private val bodyFatSeries: MutableSet<BodyFatSampleS>) : FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    /**
     * Health Connect percentages run from 0 to 100, so 23.5 percent is stored as 23.5, not 0.235.
     */
    override suspend fun emit(response: ReadRecordsResponse<BodyFatRecord>) {
        response.records.forEach {
            // The timestamp goes first, then the percentage as it is.
            bodyFatSeries.add(
                BodyFatSampleS(
                    it.time.toEpochMilli(),
                    it.percentage.value,
                ),
            )
        }
    }
}
