package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import kotlinx.coroutines.flow.FlowCollector
import w3.d_2

internal class BloodGlucoseCollector(private val bloodGlucoseSeries: MutableSet<BloodGlucoseSampleS>) :
    FlowCollector<d_2<t3.e_2>> {
    override suspend fun emit(response: d_2<t3.e_2>) {
        response.a.forEach {
            // The timestamp goes first. The reading is d.a() with no unit argument, unlike the
            // kilogram-based collectors.
            bloodGlucoseSeries.add(
                BloodGlucoseSampleS(
                    it.a.toEpochMilli(),
                    it.d.a(),
                ),
            )
        }
    }
}
