/*
 * Maps each page of height records to samples appended to a set the caller owns and reads after
 * collection.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HeightSampleS
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class HeightCollector(private val heightSeries: MutableSet<HeightSampleS>) : FlowCollector<ReadRecordsResponse<HeightRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeightRecord>) {
        // A record of 180 centimeters comes out as 1.8; an empty page adds nothing.
        response.records.forEach {
            // The timestamp goes first, then the height in meters.
            heightSeries.add(
                HeightSampleS(
                    it.time.toEpochMilli(),
                    it.height.inMeters,
                ),
            )
        }
    }
}
