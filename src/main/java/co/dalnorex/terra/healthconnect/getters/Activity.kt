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

import t3.a1_2
import t3.m_2
import t3.n_2
import t3.p0_2
import t3.t_2
import t3.v_2
import t3.w_2
import t3.x0_2
import t3.x_2
import t3.y0_2
import t3.z0_2

import v3.d_2

import x3.a_2 as TimeRange

/**
 * Reads exercise sessions in a date window and turns each one into an ActivityData, then returns
 * it as JSON or posts it to Terra.
 */
class Activity(
    private val healthConnectClient: b3.a_2,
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
    private suspend fun extractActivityData(startTime: Instant, endTime: Instant, session: v_2): ActivityData = coroutineScope {
        // Every read and aggregate below is limited to this one-element set taken from the
        // session, not to the caller's package filter.
        val sources = setOf(session.e.c_3)

        val heartRate = mutableSetOf<HRSampleS>()
        val power = mutableSetOf<PowerSampleS>()
        val elevation = mutableSetOf<ElevationSampleS>()
        val cadence = mutableSetOf<CadenceSampleS>()
        val distance = mutableSetOf<DistanceSampleS>()
        val speed = mutableSetOf<SpeedSampleS>()
        val location = mutableSetOf<LocationSampleS>()


        val route = session.k
        // Location and elevation samples come only from a route of this kind. Points without
        // altitude add a location but no elevation sample.
        if(route is t_2.b_2) {
            for(loc in route.a.a) {
                val loc_ = LocationSampleS(loc.b, loc.c_3, loc.a.toEpochMilli())
                location.add(loc_)
                val altitude = loc.f
                if(altitude != null){
                    val elevation_ = ElevationSampleS(loc.a.toEpochMilli(), altitude.a())
                    elevation.add(elevation_)
                }

            }

        }

        val hrReq = d_2(x_2::class, TimeRange.a_3.a(startTime, endTime), sources)
        val cadenceReq = d_2(m_2::class, TimeRange.a_3.a(startTime, endTime), sources)
        val distanceReq = d_2(n_2::class, TimeRange.a_3.a(startTime, endTime), sources)
        val powerReq = d_2(p0_2::class, TimeRange.a_3.a(startTime, endTime), sources)
        val speedReq = d_2(x0_2::class, TimeRange.a_3.a(startTime, endTime), sources)
        val stepDataReq = d_2(y0_2::class, TimeRange.a_3.a(startTime, endTime), sources)

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrReq).collect { response ->
            for (record in response.a) {
                heartRate.addAll(record.e.map { s -> HRSampleS(s.b, s.a.toEpochMilli()) })
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, cadenceReq).collect { response ->
            for (record in response.a) {
                cadence.addAll(record.e.map { s -> CadenceSampleS(s.b, s.a.toEpochMilli()) })
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, speedReq).collect { response ->
            for (record in response.a) {
                speed.addAll(record.e.map { s -> SpeedSampleS(s.a.toEpochMilli(), s.b.a()) })
            }
        }


        // Skip distance records that start before the end of the last one taken
        var lastDistanceEndTime = Instant.MIN
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, distanceReq).collect { response ->
            for (record in response.a) {
                // Instant.MIN makes sure the first record is always kept. Skipped records do not
                // move the cutoff, so a later record only has to start at or after the end of the
                // last kept one.
                if(lastDistanceEndTime > record.a) continue
                lastDistanceEndTime = record.c_3
                distance.add(DistanceSampleS(record.a.toEpochMilli(), record.e.a()))
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, powerReq).collect { response ->
            for (record in response.a) {
                power.addAll(record.e.map { s -> PowerSampleS(s.b.b(), s.a.toEpochMilli()) })
            }
        }

        // Steps are estimated from the steps cadence samples
        var lastCount = 0.0
        var lastStepsEndTime = Instant.MIN
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, stepDataReq).collect { response ->
            for (record in response.a) {
                // This uses the same overlap rule as distance, so overlapping step records are not
                // counted twice.
                if(lastStepsEndTime > record.a) continue
                lastStepsEndTime = record.c_3
                var lastTime = record.a
                for(s in record.e) {
                    // This converts per-minute cadence to a count over the gap since the previous
                    // sample. For example, 120 steps/min over 30 s adds 120 * 30 / 60 = 60. The
                    // first gap is measured from the record start.
                    lastCount = s.b * (s.a.epochSecond - lastTime.epochSecond) / 60 + lastCount
                    lastTime = s.a
                }
            }
        }



        val aggRequest = setOf(
            v_2.m,
            z0_2.g,
            n_2.h,
            t3.o_2.i,
            w_2.g,
            t3.a_2.h,
            a1_2.h,
            t3.d_2.f,
            x_2.g,
            x_2.i,
            x_2.h,
            x0_2.h,
            x0_2.j,
            x0_2.i)

        // This may be null, so every aggregate field below may be null too.
        val aggResponse = HealthConnect.readAggregateData(healthConnectClient, aggRequest, TimeRange.a_3.a(startTime, endTime), sources)



        val startDate_ = startTime.toEpochMilli()
        val endDate_ = endTime.toEpochMilli()
        val manual_ = session.e.a == 3
        val activityType_ = activityTypeConverter(session.f)
        val calories_ = aggResponse?.a(x_2.h)
        val basalCalories_ = aggResponse?.a(x_2.g)
        val avgHR_ = aggResponse?.a(x_2.i)
        val duration_ = aggResponse?.a(v_2.m)?.toMillis()
        val distance_ = aggResponse?.a(t3.a_2.h)?.b()
        val steps_ = aggResponse?.a(t3.d_2.f)?.b()
        val totalDistance_ = aggResponse?.a(n_2.h)?.a()
        val avgSpeed_ = aggResponse?.a(x0_2.h)?.a()
        val maxSpeed_ = aggResponse?.a(x0_2.i)?.a()
        val minSpeed_ = aggResponse?.a(x0_2.j)?.a()
        val vo2max_ = aggResponse?.a(t3.o_2.i)?.a()
        val elevation_ = aggResponse?.a(w_2.g)
        // When no aggregate step total is returned, the cadence-based estimate is rounded and used
        // instead.
        val steps__ = aggResponse?.a(z0_2.g) ?: lastCount.roundToLong()
        val swimming_ = aggResponse?.a(a1_2.h)?.b()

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
            calories_,
            basalCalories_,
            avgHR_,
            null,
            null,
            duration_,
            distance_,
            steps_,
            totalDistance_,
            avgSpeed_,
            maxSpeed_,
            minSpeed_,
            speed,
            null,
            null,
            null,
            vo2max_,
            elevation_,
            steps__,
            null,
            swimming_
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
        val sources: Set<u3.a_2> = when (packageName) {
            "com.google.android.apps.healthdata" -> emptySet()
            else -> setOf(u3.a_2(packageName))
        }

        val start = Instant.ofEpochMilli(startDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone())).toInstant()
        // The end is pushed 86,400 s (one day) past endDate, so an endDate at the start of a day
        // covers that whole day.
        val end = Instant.ofEpochMilli(endDate).atZone(ZoneOffset.ofTotalSeconds(getTimeZone()))
            .toInstant().plusSeconds(86_400)
        val request = d_2(v_2::class, TimeRange.a_3.a(start, end), sources)

        val outActivity = mutableSetOf<ActivityData>()
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, request).collect { response ->
            for(session in response.a) {
                // Each session is read over its own start and end, not over the request window.
                outActivity.add(extractActivityData(session.a_5, session.c_3, session))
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
