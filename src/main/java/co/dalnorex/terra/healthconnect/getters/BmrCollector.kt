package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BMRSampleS
import kotlinx.coroutines.flow.FlowCollector
import w3.d_2

internal class BmrCollector(private val bmrSeries: MutableSet<BMRSampleS>) : FlowCollector<d_2<t3.d_2>> {
    override suspend fun emit(response: d_2<t3.d_2>) {
        response.a.forEach {
            // The timestamp goes first. c_3.a() is called with no unit argument, unlike the
            // kilogram-based collectors.
            bmrSeries.add(
                BMRSampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a(),
                ),
            )
        }
    }
}
