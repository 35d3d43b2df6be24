package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.g_2
import w3.d_2

internal class BodyFatCollector(private val bodyFatSeries: MutableSet<BodyFatSampleS>) : FlowCollector<d_2<g_2>> {
    override suspend fun emit(response: d_2<g_2>) {
        response.a.forEach {
            // The timestamp goes first, then the raw c_3.a field. No unit conversion is applied
            // here.
            bodyFatSeries.add(
                BodyFatSampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a,
                ),
            )
        }
    }
}
