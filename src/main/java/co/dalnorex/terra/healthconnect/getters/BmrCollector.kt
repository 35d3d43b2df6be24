/*
 * Converts each page of basal metabolic rate records into samples added to a caller-owned set,
 * which the caller reads once collection ends.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BMRSampleS
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BmrCollector(private val bmrSeries: MutableSet<BMRSampleS>) : FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BasalMetabolicRateRecord>) {
        // Each record gives one sample; a record at one second past the epoch yields a timestamp
        // of 1000.
        response.records.forEach {
            // The timestamp goes first, then the rate in kilocalories per day.
            bmrSeries.add(
                BMRSampleS(
                    it.time.toEpochMilli(),
                    it.basalMetabolicRate.inKilocaloriesPerDay,
                ),
            )
        }
    }
}
