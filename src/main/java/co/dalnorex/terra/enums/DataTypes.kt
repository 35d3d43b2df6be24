package co.dalnorex.terra.enums

import kotlin.reflect.KClass

import t3.a1_2
import t3.n_2
import t3.q0_2
import t3.x_2
import t3.z0_2

enum class DataTypes(val dataType: KClass<out q0_2>) {
    STEPS(dataType = z0_2::class),
    HEART_RATE(dataType = x_2::class),
    CALORIES(dataType = a1_2::class),
    DISTANCE(dataType = n_2::class);

    companion object {
        /**
         * associateBy keeps the last entry when two entries share a dataType class.
         */
        internal val map = values().associateBy { it.dataType }
    }
}
