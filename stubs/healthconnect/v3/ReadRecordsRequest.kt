// Health Connect stand-in: a read of one record type within a time range, from the given origins
// (all of them when the set is empty).
package v3

import t3.q0_2
import kotlin.reflect.KClass

class d_2<T : q0_2>(
    val recordType: KClass<T>,
    val timeRangeFilter: x3.a_2,
    val dataOriginFilter: Set<u3.a_2> = emptySet(),
    val ascendingOrder: Boolean = true
)
