/*
 * Maps each page of lean body mass records to samples added to a caller-owned set, one sample per
 * record.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class LeanBodyCollector(private val leanBodySeries: MutableSet<LeanBodySampleS>) : FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<LeanBodyMassRecord>) {
        response.records.forEach {
            // Timestamp first in epoch milliseconds, then mass in kilograms, so 60000 grams is
            // stored as 60.
            leanBodySeries.add(
                LeanBodySampleS(
                    it.time.toEpochMilli(),
                    it.mass.inKilograms,
                ),
            )
        }
    }
}
