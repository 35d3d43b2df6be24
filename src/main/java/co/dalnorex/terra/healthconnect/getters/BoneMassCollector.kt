/*
 * Maps each page of bone mass records to samples appended to a caller-owned set, one per record.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BoneMassCollector(private val boneMassSeries: MutableSet<BoneMassSampleS>) : FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BoneMassRecord>) {
        response.records.forEach {
            // Epoch milliseconds go first, then mass in kilograms, so 2500 grams becomes 2.5.
            boneMassSeries.add(
                BoneMassSampleS(
                    it.time.toEpochMilli(),
                    it.mass.inKilograms,
                ),
            )
        }
    }
}
