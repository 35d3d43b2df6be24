package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.f_2
import w3.d_2

internal class BloodPressureCollector(private val bloodPressureSeries: MutableSet<BloodPressureSampleS>) :
    FlowCollector<d_2<f_2>> {
    override suspend fun emit(response: d_2<f_2>) {
        response.a.forEach {
            // Each record yields one sample holding two readings, d.a then e.a, after the
            // timestamp. Their order matters because the constructor takes them positionally.
            bloodPressureSeries.add(
                BloodPressureSampleS(
                    it.a.toEpochMilli(),
                    it.d.a,
                    it.e.a,
                ),
            )
        }
    }
}
