package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import co.dalnorex.terra.healthconnect.models.DistanceSampleS
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.LocationSampleS
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import co.dalnorex.terra.getTimeZone

import com.google.gson.Gson

import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

import kotlin.math.roundToLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

/**
 * Reads exercise sessions in a date window and turns each one into an ActivityData, then returns
 * it as JSON or posts it to Terra.
 */
class Activity(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) {
    companion object {
        const val TAG = "HCActivityGetter"
        /**
         * Codes not in the map fall back to "workout", the same label code 0 gets.
         */
        fun activityTypeConverter(type: Int): String {
            return mapOf(
                2 to "badminton",
                4 to "baseball",
                5 to "basketball",
                13 to "bench_sit_up",
                8 to "biking",
                9 to "biking_stationary",
                10 to "boot_camp",
                11 to "boxing",
                13 to "burpee",
                14 to "cricket",
                13 to "crunch",
                16 to "dancing",
                70 to "strength_training",
                25 to "elliptical",
                26 to "exercise_class",
                27 to "fencing",
                28 to "football_american",
                29 to "football_australian",
                31 to "frisbee_disc",
                32 to "golf",
                33 to "guided_breathing",
                34 to "gymnastics",
                35 to "handball",
                37 to "hiking",
                38 to "ice_hockey",
                39 to "ice_skating",
                44 to "martial_arts",
                46 to "paddling",
                47 to "para_gliding",
                48 to "pilates",
                50 to "racquetball",
                51 to "rock_climbing",
                52 to "roller_hockey",
                53 to "rowing",
                54 to "rowing_machine",
                55 to "rugby",
                56 to "running",
                57 to "running_treadmill",
                58 to "sailing",
                59 to "scuba_diving",
                60 to "skating",
                61 to "skiing",
                62 to "snowboarding",
                63 to "snowshoeing",
                64 to "soccer",
                65 to "softball",
                66 to "squash",
                68 to "stair_climbing",
                69 to "stair_climbing_machine",
                71 to "stretching",
                72 to "surfing",
                73 to "swimming_open_water",
                74 to "swimming_pool",
                75 to "table_tennis",
                76 to "tennis",
                78 to "volleyball",
                79 to "walking",
                80 to "water_polo",
                81 to "weightlifting",
                82 to "wheelchair",
                0 to "workout",
                83 to "yoga",
                13 to "calisthenics",
                36 to "high_intensity_interval_training",
                70 to "strength_training"
            )[type] ?: "workout"
        }
    }

    private val gson = Gson()
    /**
     * The reads below run one after another inside this scope, so the sample sets fill in a fixed
     * order before ActivityData is built.
     */
    private suspend fun extractActivityData(startTime: Instant, endTime: Instant, session: ExerciseSessionRecord): ActivityData = coroutineScope {
        // Every read and aggregate below is limited to this one-element set taken from the
        // session, not to the caller's package filter.
        val sources = setOf(session.metadata.dataOrigin)

        val heartRate = mutableSetOf<HRSampleS>()
        val power = mutableSetOf<PowerSampleS>()
        val elevation = mutableSetOf<ElevationSampleS>()
        val cadence = mutableSetOf<CadenceSampleS>()
        val distance = mutableSetOf<DistanceSampleS>()
        val speed = mutableSetOf<SpeedSampleS>()
        val location = mutableSetOf<LocationSampleS>()


        val route = session.exerciseRouteResult
        // Location and elevation samples come only from a route of this kind. Points without
        // altitude add a location but no elevation sample.
        if(route is ExerciseRouteResult.Data) {
            for(loc in route.exerciseRoute.route) {
                val loc_ = LocationSampleS(loc.latitude, loc.longitude, loc.time.toEpochMilli())
                location.add(loc_)
                val altitude = loc.altitude
                if(altitude != null){
                    val elevation_ = ElevationSampleS(loc.time.toEpochMilli(), altitude.inMeters)
                    elevation.add(elevation_)
                }

            }

        }

        val hrReq = ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val cadenceReq = ReadRecordsRequest(CyclingPedalingCadenceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val distanceReq = ReadRecordsRequest(DistanceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val powerReq = ReadRecordsRequest(PowerRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val speedReq = ReadRecordsRequest(SpeedRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val stepDataReq = ReadRecordsRequest(StepsCadenceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrReq).collect { response ->
            for (record in response.records) {
                heartRate.addAll(record.samples.map { s -> HRSampleS(s.beatsPerMinute, s.time.toEpochMilli()) })
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, cadenceReq).collect { response ->
            for (record in response.records) {
                cadence.addAll(record.samples.map { s -> CadenceSampleS(s.revolutionsPerMinute, s.time.toEpochMilli()) })
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, speedReq).collect { response ->
            for (record in response.records) {
                speed.addAll(record.samples.map { s -> SpeedSampleS(s.time.toEpochMilli(), s.speed.inMetersPerSecond) })
            }
        }


        // Skip distance records that start before the end of the last one taken
        var lastDistanceEndTime = Instant.MIN
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, distanceReq).collect { response ->
            for (record in response.records) {
                // Instant.MIN makes sure the first record is always kept. Skipped records do not
                // move the cutoff, so a later record only has to start at or after the end of the
                // last kept one.
                if(lastDistanceEndTime > record.startTime) continue
                lastDistanceEndTime = record.endTime
                distance.add(DistanceSampleS(record.startTime.toEpochMilli(), record.distance.inMeters))
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, powerReq).collect { response ->
            for (record in response.records) {
                power.addAll(record.samples.map { s -> PowerSampleS(s.power.inWatts, s.time.toEpochMilli()) })
            }
        }

        // Steps are estimated from the steps cadence samples
        var lastCount = 0.0
        var lastStepsEndTime = Instant.MIN
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, stepDataReq).collect { response ->
            for (record in response.records) {
                // This uses the same overlap rule as distance, so overlapping step records are not
                // counted twice.
                if(lastStepsEndTime > record.startTime) continue
                lastStepsEndTime = record.endTime
                var lastTime = record.startTime
                for(s in record.samples) {
                    // This converts per-minute cadence to a count over the gap since the previous
                    // sample. For example, 120 steps/min over 30 s adds 120 * 30 / 60 = 60. The
                    // first gap is measured from the record start.
                    lastCount = s.rate * (s.time.epochSecond - lastTime.epochSecond) / 60 + lastCount
                    lastTime = s.time
                }
            }
        }



        val aggRequest = setOf(
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
            BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MAX,
            HeartRateRecord.BPM_MIN,
            SpeedRecord.SPEED_AVG,
            SpeedRecord.SPEED_MAX,
            SpeedRecord.SPEED_MIN)

        // This may be null, so every aggregate field below may be null too.
        val aggResponse = HealthConnect.readAggregateData(healthConnectClient, aggRequest, TimeRangeFilter.between(startTime, endTime), sources)



        val startDate_ = startTime.toEpochMilli()
        val endDate_ = endTime.toEpochMilli()
        val manual_ = session.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
        val activityType_ = activityTypeConverter(session.exerciseType)
        val minHr_ = aggResponse?.get(HeartRateRecord.BPM_MIN)
        val avgHr_ = aggResponse?.get(HeartRateRecord.BPM_AVG)
        val maxHr_ = aggResponse?.get(HeartRateRecord.BPM_MAX)
        val duration_ = aggResponse?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis()
        val activeEnergyBurnt_ = aggResponse?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
        val bmrCalories_ = aggResponse?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
        val distance_ = aggResponse?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
        val avgSpeed_ = aggResponse?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond
        val minSpeed_ = aggResponse?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond
        val maxSpeed_ = aggResponse?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond
        val elevationGained_ = aggResponse?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
        val floorsClimbed_ = aggResponse?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
        // When no aggregate step total is returned, the cadence-based estimate is rounded and used
        // instead.
        val steps_ = aggResponse?.get(StepsRecord.COUNT_TOTAL) ?: lastCount.roundToLong()
        val totalEnergyBurnt_ = aggResponse?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories

        // The arguments are positional, so their order must match the ActivityData constructor.
        // Fields not read here are passed as 0, null or empty sets.
        ActivityData(
            startDate_,
            0,
            manual_,
            endDate_,
            heartRate,
            emptySet(),
            activityType_,
            location,
            power,
            cadence,
            emptySet(),
            elevation,
            minHr_,
            avgHr_,
            maxHr_,
            null,
            null,
            duration_,
            activeEnergyBurnt_,
            bmrCalories_,
            distance_,
            avgSpeed_,
            minSpeed_,
            maxSpeed_,
            speed,
            null,
            null,
            null,
            elevationGained_,
            floorsClimbed_,
            steps_,
            null,
            totalEnergyBurnt_
        )
    }
    fun getActivity(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ): Job = healthConnect.launch {
        // For this package an empty origin set is passed rather than a set naming it.
        val sources: Set<DataOrigin> = when (packageName) {
            "com.google.android.apps.healthdata" -> emptySet()
            else -> setOf(DataOrigin(packageName))
        }

        val start = Instant.ofEpochMilli(startDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone())).toInstant()
        // The end is pushed 86,400 s (one day) past endDate, so an endDate at the start of a day
        // covers that whole day.
        val end = Instant.ofEpochMilli(endDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone()))
            .toInstant().plusSeconds(86_400)
        val request = ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(start, end), sources)

        val outActivity = mutableSetOf<ActivityData>()
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, request).collect { response ->
            for(session in response.records) {
                // Each session is read over its own start and end, not over the request window.
                outActivity.add(extractActivityData(session.startTime, session.endTime, session))
            }
        }

        val dataJson = gson.toJson(outActivity)
        // In webhook mode the caller gets only a fresh reference id, and the JSON goes to Terra.
        // Otherwise the JSON itself is passed back.
        if(toWebhook) {
            val referenceId = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(dataJson, "activity", devId, packageName, referenceId, triggeredByScheduler)
            callback(true, referenceId, null)

        } else {
            callback(true, dataJson, null)
        }

    }

}
