package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.y_2
import w3.d_2

internal class HrvCollector(private val hrvSeries: MutableSet<HRVSampleS>) : FlowCollector<d_2<y_2>> {
    override suspend fun emit(response: d_2<y_2>) {
        response.a.forEach {
            // Here the value comes before the epoch-millisecond timestamp, as in the heart-rate
            // and VO2 samples.
            hrvSeries.add(
                HRVSampleS(
                    it.c_3,
                    it.a.toEpochMilli(),
                ),
            )
        }
    }
}
