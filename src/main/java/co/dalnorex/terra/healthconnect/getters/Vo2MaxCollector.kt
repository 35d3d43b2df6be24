package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.VO2SampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.c1_2
import w3.d_2

/**
 * Adds one VO2SampleS per record to the caller's set. The value comes before the epoch-millisecond
 * timestamp.
 */
internal class Vo2MaxCollector(private val vo2MaxSeries: MutableSet<VO2SampleS>) : FlowCollector<d_2<c1_2>> {
    override suspend fun emit(response: d_2<c1_2>) {
        response.a.forEach {
            vo2MaxSeries.add(
                VO2SampleS(
                    it.d,
                    it.a.toEpochMilli(),
                ),
            )
        }
    }
}
