package co.dalnorex.terra.enums

import a1.v0_2

import android.os.Build

import r3.a_2

import t3.a1_2
import t3.c1_2
import t3.d1_2
import t3.d_2
import t3.e0_2
import t3.e_2
import t3.f_2
import t3.g0_2
import t3.g_2
import t3.h0_2
import t3.i_2
import t3.j0_2
import t3.n_2
import t3.p0_2
import t3.r0_2
import t3.s0_2
import t3.v_2
import t3.w0_2
import t3.w_2
import t3.x0_2
import t3.x_2
import t3.y_2
import t3.z0_2
import t3.z_2

enum class CustomPermissions {
    WORKOUT_TYPE,
    ACTIVITY_SUMMARY,
    LOCATION,
    CALORIES,
    STEPS,
    HEART_RATE,
    HEART_RATE_VARIABILITY,
    VO2MAX,
    HEIGHT,
    ACTIVE_DURATIONS,
    WEIGHT,
    FLIGHTS_CLIMBED,
    BMI,
    BODY_FAT,
    EXERCISE_DISTANCE,
    POWER,
    SPEED,

    GENDER,
    MENSTRUATION,
    ELECTROCARDIOGRAM,
    INTERBEAT,
    DATE_OF_BIRTH,
    BASAL_ENERGY_BURNED,

    SWIMMING_SUMMARY,
    RESTING_HEART_RATE,
    BLOOD_PRESSURE,
    BLOOD_GLUCOSE,
    BODY_TEMPERATURE,
    MINDFULNESS,
    LEAN_BODY_MASS,
    OXYGEN_SATURATION,
    SLEEP_ANALYSIS,
    RESPIRATORY_RATE,
    NUTRITION_SODIUM,
    NUTRITION_PROTEIN,
    NUTRITION_CARBOHYDRATES,
    NUTRITION_FIBRE,
    NUTRITION_FAT_TOTAL,
    NUTRITION_SUGAR,
    NUTRITION_VITAMIN_C,
    NUTRITION_VITAMIN_A,
    NUTRITION_CALORIES,
    NUTRITION_WATER,
    NUTRITION_CHOLESTEROL;


    // Health Connect permission strings needed for this data type; empty when there are none
    fun correspondingHealthConnectPermissions(): Set<String> {
        // Entries not listed here, such as LOCATION, GENDER, ELECTROCARDIOGRAM, INTERBEAT and
        // DATE_OF_BIRTH, fall through to the else branch and get an empty set.
        return when (this) {
            WORKOUT_TYPE -> v0_2.w(v_2::class.java)
            // Builds one entry per class, so this set overlaps those returned for WORKOUT_TYPE,
            // CALORIES and EXERCISE_DISTANCE.
            ACTIVITY_SUMMARY -> setOf(
                a_2.a_3.a(v_2::class),
                a_2.a_3.a(t3.a_2::class),
                a_2.a_3.a(a1_2::class),
                a_2.a_3.a(n_2::class)
            )

            WEIGHT -> v0_2.w(d1_2::class.java)

            CALORIES -> setOf(a_2.a_3.a(t3.a_2::class), a_2.a_3.a(a1_2::class))
            // Uses the same classes as WEIGHT and HEIGHT together.
            BMI -> setOf(a_2.a_3.a(d1_2::class), a_2.a_3.a(z_2::class))
            HEIGHT -> v0_2.w(z_2::class.java)
            STEPS -> v0_2.w(z0_2::class.java)
            FLIGHTS_CLIMBED -> v0_2.w(w_2::class.java)
            BLOOD_PRESSURE -> v0_2.w(f_2::class.java)
            BLOOD_GLUCOSE -> v0_2.w(e_2::class.java)
            HEART_RATE -> v0_2.w(x_2::class.java)
            HEART_RATE_VARIABILITY -> v0_2.w(y_2::class.java)
            VO2MAX -> v0_2.w(c1_2::class.java)
            RESPIRATORY_RATE -> v0_2.w(r0_2::class.java)
            // Also includes the class used by HEART_RATE.
            RESTING_HEART_RATE -> setOf(a_2.a_3.a(s0_2::class), a_2.a_3.a(x_2::class))
            BODY_TEMPERATURE -> v0_2.w(i_2::class.java)
            MINDFULNESS -> v0_2.w(v_2::class.java)
            LEAN_BODY_MASS -> v0_2.w(e0_2::class.java)
            OXYGEN_SATURATION -> v0_2.w(t3.l0_2::class.java)
            SLEEP_ANALYSIS -> v0_2.w(w0_2::class.java)

            // Every nutrition entry maps to the same class, so all of them return identical sets.
            NUTRITION_CALORIES,
            NUTRITION_CARBOHYDRATES,
            NUTRITION_CHOLESTEROL,
            NUTRITION_SODIUM,
            NUTRITION_PROTEIN,
            NUTRITION_FIBRE,
            NUTRITION_FAT_TOTAL,
            NUTRITION_SUGAR,
            NUTRITION_VITAMIN_A,
            NUTRITION_VITAMIN_C -> v0_2.w(j0_2::class.java)

            NUTRITION_WATER -> v0_2.w(t3.a0_2::class.java)

            EXERCISE_DISTANCE -> v0_2.w(n_2::class.java)
            POWER -> v0_2.w(p0_2::class.java)
            SPEED -> v0_2.w(x0_2::class.java)
            MENSTRUATION -> {
                /**
                 * Mutable because a second entry is added only on newer Android versions.
                 */
                val hsPerms: MutableSet<String> = mutableSetOf(a_2.a_3.a(g0_2::class))
                /**
                 * UPSIDE_DOWN_CAKE is API 34; older devices get only the first permission.
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    hsPerms.add(a_2.a_3.a(h0_2::class))
                }
                hsPerms
            }

            BASAL_ENERGY_BURNED -> v0_2.w(d_2::class.java)
            SWIMMING_SUMMARY -> emptySet()
            BODY_FAT -> v0_2.w(g_2::class.java)
            // Same class as WORKOUT_TYPE and MINDFULNESS, so the three return equal sets.
            ACTIVE_DURATIONS -> v0_2.w(v_2::class.java)

            else -> emptySet()
        }
    }
}
