/*
 * Maps each page of VO2 max records into samples added to a set the caller owns; an empty page
 * adds nothing.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.VO2SampleS
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class Vo2MaxCollector(private val vo2MaxSeries: MutableSet<VO2SampleS>) : FlowCollector<ReadRecordsResponse<Vo2MaxRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<Vo2MaxRecord>) {
        response.records.forEach {
            // The value in milliliters per minute per kilogram precedes the timestamp.
            vo2MaxSeries.add(
                VO2SampleS(
                    it.vo2MillilitersPerMinuteKilogram,
                    it.time.toEpochMilli(),
                ),
            )
        }
    }
}
