// Health Connect stand-in: the set holding one record type's read permission.
package a1

import t3.q0_2

object v0_2 {
    fun w(recordType: Class<out q0_2>): Set<String> = setOf(r3.a_2.a_3.a(recordType.kotlin))
}
