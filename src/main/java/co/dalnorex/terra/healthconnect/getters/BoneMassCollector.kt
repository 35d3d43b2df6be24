package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import kotlinx.coroutines.flow.FlowCollector
import t3.k_2
import w3.d_2

internal class BoneMassCollector(private val boneMassSeries: MutableSet<BoneMassSampleS>) : FlowCollector<d_2<k_2>> {
    override suspend fun emit(response: d_2<k_2>) {
        response.a.forEach {
            // The timestamp goes first, then mass converted to kilograms. A sample equal to one
            // already in the set is not added again.
            boneMassSeries.add(
                BoneMassSampleS(
                    it.a.toEpochMilli(),
                    it.c_3.a(y3.d_2.b_2.KILOGRAMS),
                ),
            )
        }
    }
}
