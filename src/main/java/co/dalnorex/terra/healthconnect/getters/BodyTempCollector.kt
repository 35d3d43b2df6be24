/*
 * Maps each page of body temperature records to samples and appends them to the caller's set, one
 * sample per record; an empty page adds nothing.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BodyTempCollector(private val bodyTempSeries: MutableSet<BodyTemperatureS>) : FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    /**
     * Readings taken in Fahrenheit come out converted, so 98.6 degrees Fahrenheit is stored as 37
     * Celsius.
     */
    override suspend fun emit(response: ReadRecordsResponse<BodyTemperatureRecord>) {
        response.records.forEach {
            // The timestamp goes first, in epoch milliseconds, then the temperature in Celsius.
            bodyTempSeries.add(
                BodyTemperatureS(
                    it.time.toEpochMilli(),
                    it.temperature.inCelsius,
                ),
            )
        }
    }
}
