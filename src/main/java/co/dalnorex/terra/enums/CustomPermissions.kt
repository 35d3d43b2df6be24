/*
 * Turns each data category in this enum into the Health Connect read permission strings needed to
 * read its data, built with HealthPermission.getReadPermission from record classes. Most
 * categories map to a single record type through readPermission. A few combine several record
 * types, and one NutritionRecord permission serves every nutrition entry except water. Only
 * MENSTRUATION varies with the device's API level, and every string produced is a read permission,
 * never a write one.
 */
package co.dalnorex.terra.enums

import android.os.Build

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

import kotlin.reflect.KClass

/**
 * Entries count only through the when in correspondingHealthConnectPermissions; an entry added
 * here without a branch falls to else and yields an empty set.
 */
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


    /** The read permission of one record type, as a set. */
    private fun readPermission(recordType: KClass<out Record>) = setOf(HealthPermission.getReadPermission(recordType))

    // Health Connect permission strings needed for this data type; empty when there are none
    fun correspondingHealthConnectPermissions(): Set<String> {
        // Each branch builds a fresh set. WORKOUT_TYPE, ACTIVITY_SUMMARY, MINDFULNESS and
        // ACTIVE_DURATIONS all include the ExerciseSessionRecord permission, so a union of their
        // sets holds that string once.
        return when (this) {
            WORKOUT_TYPE -> readPermission(ExerciseSessionRecord::class)
            // ACTIVITY_SUMMARY asks for four record types at once: sessions, active calories,
            // total calories and distance.
            ACTIVITY_SUMMARY -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(DistanceRecord::class)
            )

            WEIGHT -> readPermission(WeightRecord::class)

            // CALORIES needs both active and total calories records, giving two strings.
            CALORIES -> setOf(HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class), HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))
            // BMI has no record type of its own here, so it asks for both weight and height.
            BMI -> setOf(HealthPermission.getReadPermission(WeightRecord::class), HealthPermission.getReadPermission(HeightRecord::class))
            HEIGHT -> readPermission(HeightRecord::class)
            STEPS -> readPermission(StepsRecord::class)
            FLIGHTS_CLIMBED -> readPermission(FloorsClimbedRecord::class)
            BLOOD_PRESSURE -> readPermission(BloodPressureRecord::class)
            BLOOD_GLUCOSE -> readPermission(BloodGlucoseRecord::class)
            HEART_RATE -> readPermission(HeartRateRecord::class)
            HEART_RATE_VARIABILITY -> readPermission(HeartRateVariabilityRmssdRecord::class)
            VO2MAX -> readPermission(Vo2MaxRecord::class)
            RESPIRATORY_RATE -> readPermission(RespiratoryRateRecord::class)
            // Resting heart rate also requests the general heart rate permission, so this set has
            // two strings.
            RESTING_HEART_RATE -> setOf(HealthPermission.getReadPermission(RestingHeartRateRecord::class), HealthPermission.getReadPermission(HeartRateRecord::class))
            BODY_TEMPERATURE -> readPermission(BodyTemperatureRecord::class)
            // MINDFULNESS is served by exercise sessions, the same single permission as
            // WORKOUT_TYPE.
            MINDFULNESS -> readPermission(ExerciseSessionRecord::class)
            LEAN_BODY_MASS -> readPermission(LeanBodyMassRecord::class)
            OXYGEN_SATURATION -> readPermission(OxygenSaturationRecord::class)
            SLEEP_ANALYSIS -> readPermission(SleepSessionRecord::class)

            // All ten nutrient entries share the one NutritionRecord permission, so asking for
            // several of them still yields the same single string.
            NUTRITION_CALORIES,
            NUTRITION_CARBOHYDRATES,
            NUTRITION_CHOLESTEROL,
            NUTRITION_SODIUM,
            NUTRITION_PROTEIN,
            NUTRITION_FIBRE,
            NUTRITION_FAT_TOTAL,
            NUTRITION_SUGAR,
            NUTRITION_VITAMIN_A,
            NUTRITION_VITAMIN_C -> readPermission(NutritionRecord::class)

            // Water is read from HydrationRecord, not NutritionRecord.
            NUTRITION_WATER -> readPermission(HydrationRecord::class)

            EXERCISE_DISTANCE -> readPermission(DistanceRecord::class)
            POWER -> readPermission(PowerRecord::class)
            SPEED -> readPermission(SpeedRecord::class)
            // Built as a mutable set because its size depends on the platform version.
            MENSTRUATION -> {
                val hsPerms: MutableSet<String> = mutableSetOf(HealthPermission.getReadPermission(MenstruationFlowRecord::class))
                // The MenstruationPeriodRecord permission is added only on API 34
                // (UPSIDE_DOWN_CAKE) or later: on API 33 the set has one string, on API 34 it has
                // two.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    hsPerms.add(HealthPermission.getReadPermission(MenstruationPeriodRecord::class))
                }
                hsPerms
            }

            BASAL_ENERGY_BURNED -> readPermission(BasalMetabolicRateRecord::class)
            // SWIMMING_SUMMARY maps to an empty set explicitly; LOCATION, GENDER,
            // ELECTROCARDIOGRAM, INTERBEAT and DATE_OF_BIRTH get the same empty set through the
            // else branch below.
            SWIMMING_SUMMARY -> emptySet()
            BODY_FAT -> readPermission(BodyFatRecord::class)
            // ACTIVE_DURATIONS also comes from exercise sessions alone.
            ACTIVE_DURATIONS -> readPermission(ExerciseSessionRecord::class)

            else -> emptySet()
        }
    }
}
