// Health Connect stand-in: the time range a read or an aggregate covers, start inclusive, end exclusive.
package x3

import java.time.Instant

class a_2(val start: Instant, val end: Instant) {
    fun contains(time: Instant) = !time.isBefore(start) && time.isBefore(end)

    companion object a_3 {
        fun a(start: Instant, end: Instant) = a_2(start, end)
    }
}
