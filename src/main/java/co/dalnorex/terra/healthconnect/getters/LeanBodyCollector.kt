package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.e0_2
import w3.d_2

internal class LeanBodyCollector(private val leanBodySeries: MutableSet<LeanBodySampleS>) : FlowCollector<d_2<e0_2>> {
    override suspend fun emit(response: d_2<e0_2>) {
        response.a.forEach {
            // Mass is read explicitly in kilograms. The epoch-millisecond timestamp of the record
            // instant is passed first.
            leanBodySeries.add(
                LeanBodySampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a(y3.d_2.b_2.KILOGRAMS),
                ),
            )
        }
    }
}
