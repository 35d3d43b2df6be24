package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import kotlinx.coroutines.flow.FlowCollector
import t3.i_2
import w3.d_2

internal class BodyTempCollector(private val bodyTempSeries: MutableSet<BodyTemperatureS>) : FlowCollector<d_2<i_2>> {
    override suspend fun emit(response: d_2<i_2>) {
        response.a.forEach {
            // The timestamp goes first, in epoch milliseconds. The temperature field d.a is passed
            // without any conversion here.
            bodyTempSeries.add(
                BodyTemperatureS(
                    it.a.toEpochMilli(),
                    it.d.a,
                ),
            )
        }
    }
}
