package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HeightSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.z_2
import w3.d_2

internal class HeightCollector(private val heightSeries: MutableSet<HeightSampleS>) : FlowCollector<d_2<z_2>> {
    override suspend fun emit(response: d_2<z_2>) {
        response.a.forEach {
            // The timestamp goes first. Height comes from c_3.a() with no unit argument passed
            // here.
            heightSeries.add(
                HeightSampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a(),
                ),
            )
        }
    }
}
