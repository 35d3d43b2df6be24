/*
 * Reads exercise sessions from Health Connect over a date window and turns each one into an
 * ActivityData that holds per-sample series plus aggregate totals. The results are then serialized
 * to JSON. getActivity launches a coroutine through healthConnect, reads the sessions, and calls
 * extractActivityData for each session in turn. extractActivityData limits every read to the
 * session's own data origin. It gathers route points, runs six record reads one after another,
 * skips overlapping distance and step-cadence records, and asks for aggregates over the same
 * window. The JSON is either passed straight to the callback or posted with
 * healthConnect.postDataToTerra, in which case the callback receives a fresh reference id.
 */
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
 * Holds the Health Connect client, the devId sent with posted data, and the healthConnect object
 * whose launch runs getActivity's work and which posts the JSON when toWebhook is set.
 */
class Activity(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) {
    companion object {
        const val TAG = "HCActivityGetter"
        /**
         * Builds the lookup map again on every call and maps a Health Connect exercise-type
         * constant to a lowercase label. Any type not in the map falls back to "workout", the same
         * label EXERCISE_TYPE_OTHER_WORKOUT gets. Labels don't always mirror the constant names:
         * EXERCISE_TYPE_PARAGLIDING becomes "para_gliding".
         */
        fun activityTypeConverter(type: Int): String {
            return mapOf(
                ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON to "badminton",
                ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL to "baseball",
                ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL to "basketball",
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "biking",
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY to "biking_stationary",
                ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP to "boot_camp",
                ExerciseSessionRecord.EXERCISE_TYPE_BOXING to "boxing",
                ExerciseSessionRecord.EXERCISE_TYPE_CRICKET to "cricket",
                ExerciseSessionRecord.EXERCISE_TYPE_DANCING to "dancing",
                ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "elliptical",
                ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS to "exercise_class",
                ExerciseSessionRecord.EXERCISE_TYPE_FENCING to "fencing",
                ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN to "football_american",
                ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN to "football_australian",
                ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC to "frisbee_disc",
                ExerciseSessionRecord.EXERCISE_TYPE_GOLF to "golf",
                ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING to "guided_breathing",
                ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS to "gymnastics",
                ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL to "handball",
                ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "hiking",
                ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY to "ice_hockey",
                ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING to "ice_skating",
                ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS to "martial_arts",
                ExerciseSessionRecord.EXERCISE_TYPE_PADDLING to "paddling",
                ExerciseSessionRecord.EXERCISE_TYPE_PARAGLIDING to "para_gliding",
                ExerciseSessionRecord.EXERCISE_TYPE_PILATES to "pilates",
                ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL to "racquetball",
                ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING to "rock_climbing",
                ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY to "roller_hockey",
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING to "rowing",
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE to "rowing_machine",
                ExerciseSessionRecord.EXERCISE_TYPE_RUGBY to "rugby",
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "running",
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "running_treadmill",
                ExerciseSessionRecord.EXERCISE_TYPE_SAILING to "sailing",
                ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING to "scuba_diving",
                ExerciseSessionRecord.EXERCISE_TYPE_SKATING to "skating",
                ExerciseSessionRecord.EXERCISE_TYPE_SKIING to "skiing",
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING to "snowboarding",
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING to "snowshoeing",
                ExerciseSessionRecord.EXERCISE_TYPE_SOCCER to "soccer",
                ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL to "softball",
                ExerciseSessionRecord.EXERCISE_TYPE_SQUASH to "squash",
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING to "stair_climbing",
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE to "stair_climbing_machine",
                ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING to "stretching",
                ExerciseSessionRecord.EXERCISE_TYPE_SURFING to "surfing",
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER to "swimming_open_water",
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "swimming_pool",
                ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS to "table_tennis",
                ExerciseSessionRecord.EXERCISE_TYPE_TENNIS to "tennis",
                ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL to "volleyball",
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "walking",
                ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO to "water_polo",
                ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "weightlifting",
                ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR to "wheelchair",
                ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT to "workout",
                ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "yoga",
                ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "calisthenics",
                ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "high_intensity_interval_training",
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "strength_training"
            )[type] ?: "workout"
        }
    }

    /**
     * One Gson instance, used by getActivity to serialize the collected ActivityData set.
     */
    private val gson = Gson()
    /**
     * Called with the session's own start and end times. The only origin allowed is the one that
     * wrote the session, so overlapping data from other apps in the same window is left out. All
     * reads below are awaited one after another, and the coroutineScope starts no child
     * coroutines.
     */
    private suspend fun extractActivityData(startTime: Instant, endTime: Instant, session: ExerciseSessionRecord): ActivityData = coroutineScope {
        val sources = setOf(session.metadata.dataOrigin)

        // These collections are filled by the route loop and the record reads below, then passed
        // directly into ActivityData.
        val heartRate = mutableSetOf<HRSampleS>()
        val power = mutableSetOf<PowerSampleS>()
        val elevation = mutableSetOf<ElevationSampleS>()
        val cadence = mutableSetOf<CadenceSampleS>()
        val distance = mutableSetOf<DistanceSampleS>()
        val speed = mutableSetOf<SpeedSampleS>()
        val location = mutableSetOf<LocationSampleS>()


        // Location and elevation come only from the session's embedded route, and only when the
        // result is ExerciseRouteResult.Data. Any other result leaves both sets empty.
        val route = session.exerciseRouteResult
        if(route is ExerciseRouteResult.Data) {
            for(loc in route.exerciseRoute.route) {
                // Argument order differs by sample type: LocationSampleS takes latitude,
                // longitude, then time, while ElevationSampleS below takes time first. A route
                // point with no altitude adds a location but no elevation.
                val loc_ = LocationSampleS(loc.latitude, loc.longitude, loc.time.toEpochMilli())
                location.add(loc_)
                val altitude = loc.altitude
                if(altitude != null){
                    val elevation_ = ElevationSampleS(loc.time.toEpochMilli(), altitude.inMeters)
                    elevation.add(elevation_)
                }

            }

        }

        // All six requests share the session window and the single-origin set, so every series
        // lines up with the aggregates read later.
        val hrReq = ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val cadenceReq = ReadRecordsRequest(CyclingPedalingCadenceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val distanceReq = ReadRecordsRequest(DistanceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val powerReq = ReadRecordsRequest(PowerRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val speedReq = ReadRecordsRequest(SpeedRecord::class, TimeRangeFilter.between(startTime, endTime), sources)
        val stepDataReq = ReadRecordsRequest(StepsCadenceRecord::class, TimeRangeFilter.between(startTime, endTime), sources)

        // Each response can hold several records, and each record holds many samples. Every sample
        // becomes its own entry, with its time converted to epoch milliseconds.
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
                // SpeedSampleS takes time before value, unlike HRSampleS, CadenceSampleS and
                // PowerSampleS, so keep the order straight when editing.
                speed.addAll(record.samples.map { s -> SpeedSampleS(s.time.toEpochMilli(), s.speed.inMetersPerSecond) })
            }
        }


        // Skip distance records that start before the end of the last one taken
        var lastDistanceEndTime = Instant.MIN
        // Starting from Instant.MIN means the first record is always taken. A record is kept only
        // if it starts at or after the end of the last kept one. For example, with records 0–10,
        // 5–15 and 10–20 minutes, the second is skipped and the third is kept. Each sample stores
        // the record's start time and the record's whole distance.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, distanceReq).collect { response ->
            for (record in response.records) {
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
                // Uses the same overlap rule as distance, so a step-cadence record starting before
                // the previous kept record's end adds nothing to the estimate.
                if(lastStepsEndTime > record.startTime) continue
                lastStepsEndTime = record.endTime
                // Resetting to the record's start means the first sample's interval is measured
                // from when the record began, not from the previous record.
                var lastTime = record.startTime
                for(s in record.samples) {
                    // Integrates the rate in steps per minute over whole seconds. A rate of 120 at
                    // a sample 30 s after the previous point adds 120 × 30 / 60 = 60 steps. Using
                    // epochSecond drops sub-second parts, and the total keeps growing across every
                    // kept record.
                    lastCount = s.rate * (s.time.epochSecond - lastTime.epochSecond) / 60 + lastCount
                    lastTime = s.time
                }
            }
        }



        // All aggregate metrics are asked for in one call over the same window and origin as the
        // sample reads.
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

        // aggResponse may be null, hence the safe calls below. In that case every aggregate field
        // is null and steps falls back to the cadence estimate.
        val aggResponse = HealthConnect.readAggregateData(healthConnectClient, aggRequest, TimeRangeFilter.between(startTime, endTime), sources)



        val startDate_ = startTime.toEpochMilli()
        val endDate_ = endTime.toEpochMilli()
        // The session counts as manual only when its metadata records a manual-entry recording
        // method. Every other method gives false.
        val manual_ = session.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
        val activityType_ = activityTypeConverter(session.exerciseType)
        val minHr_ = aggResponse?.get(HeartRateRecord.BPM_MIN)
        val avgHr_ = aggResponse?.get(HeartRateRecord.BPM_AVG)
        val maxHr_ = aggResponse?.get(HeartRateRecord.BPM_MAX)
        // The aggregate Duration is converted to milliseconds to match the epoch-millisecond start
        // and end values.
        val duration_ = aggResponse?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis()
        val activeEnergyBurnt_ = aggResponse?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
        val bmrCalories_ = aggResponse?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
        val distance_ = aggResponse?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
        val avgSpeed_ = aggResponse?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond
        val minSpeed_ = aggResponse?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond
        val maxSpeed_ = aggResponse?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond
        val elevationGained_ = aggResponse?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
        val floorsClimbed_ = aggResponse?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
        // The aggregated step count wins whenever it is present. The estimate is used only when
        // the response or that metric is missing. For example, with no aggregate and lastCount
        // 59.6, steps becomes 60.
        val steps_ = aggResponse?.get(StepsRecord.COUNT_TOTAL) ?: lastCount.roundToLong()
        val totalEnergyBurnt_ = aggResponse?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories

        // Arguments are positional, so their order must match ActivityData's constructor exactly.
        // The literal 0, the emptySet() values and the nulls fill the positions this getter
        // doesn't compute.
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
    /**
     * Returns the launched Job. startDate and endDate are epoch milliseconds. The callback
     * receives true and either the JSON or a reference id, and its error argument is null on every
     * path shown here.
     */
    fun getActivity(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ): Job = healthConnect.launch {
        // For the Health Connect platform's own package name the origin set is empty, so sessions
        // from every app are read. Any other package restricts the session read to that single
        // origin.
        val sources: Set<DataOrigin> = when (packageName) {
            "com.google.android.apps.healthdata" -> emptySet()
            else -> setOf(DataOrigin(packageName))
        }

        // The end bound is pushed forward by 86,400 seconds, so an endDate at midnight yields a
        // window ending at the next midnight, and sessions on that last day are included.
        val start = Instant.ofEpochMilli(startDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone())).toInstant()
        val end = Instant.ofEpochMilli(endDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone()))
            .toInstant().plusSeconds(86_400)
        val request = ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(start, end), sources)

        // Sessions are processed in order, each with its own start and end. A session only
        // contributes samples and aggregates that fall inside its own time span and come from its
        // own origin.
        val outActivity = mutableSetOf<ActivityData>()
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, request).collect { response ->
            for(session in response.records) {
                outActivity.add(extractActivityData(session.startTime, session.endTime, session))
            }
        }

        // The set serializes as a JSON array of activity objects, and the array is empty when no
        // sessions were found.
        val dataJson = gson.toJson(outActivity)
        if(toWebhook) {
            // A new random reference id is made for each post, and the callback gets that id
            // rather than the payload, so callers must use it to match the data posted under the
            // "activity" type.
            val referenceId = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(dataJson, "activity", devId, packageName, referenceId, triggeredByScheduler)
            callback(true, referenceId, null)

        } else {
            // Without the webhook the callback receives the JSON payload itself as its string
            // argument.
            callback(true, dataJson, null)
        }

    }

}
