/*
 * Turns each page of blood glucose records read from Health Connect into samples and appends them
 * to a caller-supplied set, so successive pages accumulate there; nothing is cleared or returned.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BloodGlucoseCollector(private val bloodGlucoseSeries: MutableSet<BloodGlucoseSampleS>) :
    FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    /**
     * An empty page leaves the set unchanged.
     */
    override suspend fun emit(response: ReadRecordsResponse<BloodGlucoseRecord>) {
        response.records.forEach {
            // The timestamp goes first, then the level in milligrams per deciliter.
            bloodGlucoseSeries.add(
                BloodGlucoseSampleS(
                    it.time.toEpochMilli(),
                    it.level.inMilligramsPerDeciliter,
                ),
            )
        }
    }
}
