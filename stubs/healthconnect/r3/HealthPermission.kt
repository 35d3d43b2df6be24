// Health Connect stand-in: the read permission string of each record type.
package r3

import t3.q0_2
import kotlin.reflect.KClass

class a_2 {
    companion object a_3 {
        private val names = mapOf(
            t3.a_2::class to "ACTIVE_CALORIES_BURNED", t3.a0_2::class to "HYDRATION", t3.a1_2::class to "TOTAL_CALORIES_BURNED",
            t3.c1_2::class to "VO2_MAX", t3.d_2::class to "BASAL_METABOLIC_RATE", t3.d1_2::class to "WEIGHT",
            t3.e_2::class to "BLOOD_GLUCOSE", t3.e0_2::class to "LEAN_BODY_MASS", t3.f_2::class to "BLOOD_PRESSURE",
            t3.g_2::class to "BODY_FAT", t3.g0_2::class to "MENSTRUATION", t3.h0_2::class to "MENSTRUATION_PERIOD",
            t3.i_2::class to "BODY_TEMPERATURE", t3.j0_2::class to "NUTRITION", t3.k_2::class to "BONE_MASS",
            t3.l0_2::class to "OXYGEN_SATURATION", t3.m_2::class to "CYCLING_PEDALING_CADENCE", t3.n_2::class to "DISTANCE",
            t3.o_2::class to "ELEVATION_GAINED", t3.p0_2::class to "POWER", t3.r0_2::class to "RESPIRATORY_RATE",
            t3.s0_2::class to "RESTING_HEART_RATE", t3.v_2::class to "EXERCISE", t3.w_2::class to "FLOORS_CLIMBED",
            t3.w0_2::class to "SLEEP", t3.x_2::class to "HEART_RATE", t3.x0_2::class to "SPEED",
            t3.y_2::class to "HEART_RATE_VARIABILITY", t3.y0_2::class to "STEPS_CADENCE", t3.z_2::class to "HEIGHT",
            t3.z0_2::class to "STEPS"
        )

        fun a(recordType: KClass<out q0_2>): String = "android.permission.health.READ_" + names.getValue(recordType)
    }
}
