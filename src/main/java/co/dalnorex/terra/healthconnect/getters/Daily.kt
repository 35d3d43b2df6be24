package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.FloorClimbedSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.StepSamplesS

import com.google.gson.Gson

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

import kotlin.math.roundToLong

import t3.a1_2
import t3.l0_2
import t3.s0_2
import t3.v_2
import t3.w_2
import t3.x_2
import t3.y0_2
import t3.y_2
import t3.z0_2

class Daily (
        private val healthConnectClient: b3.a_2,
        private val devId: String,
        private val healthConnect: HealthConnect
) {

    private val gson = Gson()
    /**
     * This is a fixed offset in seconds, read once per instance. ZoneOffset.ofTotalSeconds throws
     * if it lies outside ±18 hours.
     */
    private val timezone = getTimeZone()

    fun getDaily(
            packageName: String,
            startDate: Long,
            endDate: Long,
            triggeredByScheduler: Boolean,
            toWebhook: Boolean,
            callback: (Boolean, String, TerraError?) -> Unit
    ): Job {

        return healthConnect.launch {
            // Truncation is to the UTC day, and the atOffset/toInstant round trip leaves the
            // instant unchanged. Subtracting the offset then gives local midnight of that UTC
            // date. With timezone = 3600, any time on UTC day D gives 23:00 UTC on D-1.
            val start = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant().minusSeconds(timezone.toLong())
            // This is the same local midnight one day after endDate's UTC day, so equal start and
            // end dates still cover one full day.
            val end = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant().plusSeconds(ONE_DAY).minusSeconds(timezone.toLong())

            // Any other package limits reads to records from that package. The Health Connect
            // package itself passes an empty origin set.
            val dataOriginFilter = if (packageName != "com.google.android.apps.healthdata") setOf(u3.a_2(packageName)) else emptySet()

            val dailies = mutableSetOf<DailyData>()

            // This is one flag for the whole range. A single manual record in any type marks every
            // day as manual.
            var isManual = false
            val hrSamples: MutableSet<HRSampleS> = mutableSetOf()
            val stepSamples: MutableSet<StepSamplesS> = mutableSetOf()
            val floorClimbSamples: MutableSet<FloorClimbedSampleS> = mutableSetOf()
            val hrvSamples: MutableSet<HRVSampleS> = mutableSetOf()
            val spo2Samples: MutableSet<Spo2SampleS> = mutableSetOf()

            // This throws only when endDate's day is earlier than startDate's day.
            require(start.isBefore(end)) { "end time needs be after start time" }
            val timeRangeFilter = x3.a_2(start, end)
            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    x_2::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.a) {
                    for (sample in record.e) {
                        hrSamples.add(HRSampleS(sample.b, sample.a.toEpochMilli()))
                        // 3 marks a manually entered record
                        isManual = isManual || record.f.a == 3
                    }
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    z0_2::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.a) {
                    stepSamples.add(StepSamplesS(record.e, record.a.toEpochMilli()))
                    isManual = isManual || record.f.a == 3
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    w_2::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.a) {
                    floorClimbSamples.add(FloorClimbedSampleS(record.e, record.a.toEpochMilli()))
                    isManual = isManual || record.f.a == 3
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    y_2::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.a) {
                    hrvSamples.add(HRVSampleS(record.c_3, record.a.toEpochMilli()))
                    isManual = isManual || record.d.a == 3
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    l0_2::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.a) {
                    spo2Samples.add(Spo2SampleS(record.c_3.a, record.a.toEpochMilli()))
                    isManual = isManual || record.d.a == 3
                }
            }

            // Steps estimated from cadence, each at its sample's time in milliseconds
            val stepsFromCadence = mutableListOf<Pair<Long, Double>>()
            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                v3.d_2(
                    y0_2::class,
                    timeRangeFilter,
                    dataOriginFilter,
                    false
                )
            ).collect {
                for (record in it.a) {
                    // Each cadence sample is a rate per minute applied over the time since the
                    // previous sample or the record start. For example, 120 per minute over 30
                    // seconds gives 60 steps.
                    var previousDate = record.a
                    record.e.forEach {
                        stepsFromCadence.add(it.a.toEpochMilli() to it.b * (it.a.epochSecond - previousDate.epochSecond) / 60)
                        previousDate = it.a
                    }
                    isManual = isManual || record.f.a == 3
                }
            }

            val metrics = setOf(
                x_2.i,
                x_2.h,
                x_2.g,
                z0_2.g,
                t3.n_2.h,
                t3.o_2.i,
                v_2.m,
                w_2.g,
                s0_2.e,
                t3.a_2.h,
                a1_2.h,
                t3.d_2.f
            )

            val aggregateRecord = HealthConnect.readAggregateDataByDay(
                healthConnectClient,
                metrics,
                timeRangeFilter,
                dataOriginFilter
            )

            // roll up daily data
            for (it in start.epochSecond until end.epochSecond step ONE_DAY) {
                // Aggregate buckets are matched by exact start second. A day without a bucket gets
                // null for every aggregated field.
                var aggr = aggregateRecord.filter { record ->
                    record.b.epochSecond == it
                }.map { data -> data.a }.firstOrNull()

                // Sample filters below use the half-open range [timestamp, endTimestamp), so a
                // sample on a boundary lands in exactly one day.
                val timestamp = it * 1000
                val endTimestamp = (ONE_DAY + it) * 1000
                val dayHrvSamples = hrvSamples.filter { sample ->
                    sample.timestampInMilli < endTimestamp && sample.timestampInMilli >= timestamp
                }

                // The HRV average and the cadence step fallback are the day's own. The cadence sum
                // is used only when the day's aggregate has no step count.
                dailies.add(
                    DailyData(
                        timestamp,
                        endTimestamp,
                        0,
                        isManual,
                        hrSamples.filter { sample ->
                            sample.timestampInMilli < endTimestamp && sample.timestampInMilli >= timestamp
                        }.toSet(),
                        dayHrvSamples.toSet(),
                        floorClimbSamples.filter { sample ->
                            sample.timestampInMilli < endTimestamp && sample.timestampInMilli >= timestamp
                        }.toSet(),
                        stepSamples.filter { sample ->
                            sample.timestampInMilli < endTimestamp && sample.timestampInMilli >= timestamp
                        }.toSet(),
                        spo2Samples.filter { sample ->
                            sample.timestampInMilli < endTimestamp && sample.timestampInMilli >= timestamp
                        }.toSet(),
                        aggr?.a(x_2.h),
                        aggr?.a(x_2.g),
                        aggr?.a(x_2.i),
                        aggr?.a(s0_2.e),
                        if (dayHrvSamples.isEmpty()) null
                        else dayHrvSamples.sumOf { it.hrv } / dayHrvSamples.size,
                        aggr?.a(v_2.m)?.toMillis(),
                        aggr?.a(t3.a_2.h)?.b(),
                        aggr?.a(t3.d_2.f)?.b(),
                        aggr?.a(t3.n_2.h)?.a(),
                        aggr?.a(t3.o_2.i)?.a(),
                        aggr?.a(w_2.g),
                        aggr?.a(z0_2.g) ?: stepsFromCadence.filter { (time, _) ->
                            time < endTimestamp && time >= timestamp
                        }.sumOf { it.second }.roundToLong(),
                        null,
                        aggr?.a(a1_2.h)?.b()
                    )
                )
            }

            val dailyString = gson.toJson(dailies)
            if (toWebhook) {
                // This fresh id is both sent with the upload and returned through the callback, so
                // the caller can match the later delivery.
                val referenceId = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(
                    dailyString,
                    "daily",
                    devId,
                    packageName,
                    referenceId,
                    triggeredByScheduler
                )
                return@launch callback(true, referenceId, null)
            }
            // Without the webhook, the callback receives the JSON itself instead of a reference
            // id.
            return@launch callback(true, dailyString, null)
        }
    }

    companion object {
        const val TAG = "HCDailyGetter"
        /**
         * One day in seconds. Days are stepped by this fixed length with a fixed offset.
         */
        const val ONE_DAY = 86400L
    }
}
