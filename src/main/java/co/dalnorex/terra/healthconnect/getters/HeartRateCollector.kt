package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.HRSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.x_2
import w3.d_2

internal class HeartRateCollector(private val hrSeries: MutableSet<HRSampleS>) : FlowCollector<d_2<x_2>> {
    override suspend fun emit(response: d_2<x_2>) {
        // A record can hold many samples. Each sample becomes its own HRSampleS, timed by the
        // sample's instant rather than the record's.
        response.a.forEach { record ->
            record.e.forEach { sample ->
                hrSeries.add(
                    HRSampleS(
                        sample.b,
                        sample.a.toEpochMilli(),
                    ),
                )
            }
        }
    }
}
