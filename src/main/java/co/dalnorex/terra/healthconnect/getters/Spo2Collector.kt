package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.l0_2
import w3.d_2

internal class Spo2Collector(private val oxygenSatSeries: MutableSet<Spo2SampleS>) : FlowCollector<d_2<l0_2>> {
    override suspend fun emit(response: d_2<l0_2>) {
        response.a.forEach {
            // The value comes before the epoch-millisecond timestamp, the reverse of most other
            // body collectors here.
            oxygenSatSeries.add(
                Spo2SampleS(
                    it.c_3.a,
                    it.a.toEpochMilli(),
                ),
            )
        }
    }
}
