package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.WeightSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.d1_2
import w3.d_2

internal class WeightCollector(private val weightSeries: MutableSet<WeightSampleS>) : FlowCollector<d_2<d1_2>> {
    override suspend fun emit(response: d_2<d1_2>) {
        response.a.forEach {
            // Weight is read in kilograms and placed after the epoch-millisecond timestamp, unlike
            // the value-first collectors.
            weightSeries.add(
                WeightSampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a(y3.d_2.b_2.KILOGRAMS),
                ),
            )
        }
    }
}
