/*
 * Ties four data types to the Health Connect record class each is read from, with a reverse lookup
 * by class.
 */
package co.dalnorex.terra.enums

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord

import kotlin.reflect.KClass

enum class DataTypes(val dataType: KClass<out Record>) {
    STEPS(dataType = StepsRecord::class),
    HEART_RATE(dataType = HeartRateRecord::class),
    CALORIES(dataType = TotalCaloriesBurnedRecord::class),
    DISTANCE(dataType = DistanceRecord::class);

    companion object {
        /**
         * Each record class appears once, so no entry is lost, and looking up any other class
         * returns null.
         */
        internal val map = values().associateBy { it.dataType }
    }
}
