/*
 * Builds one summary per day for a date range from Health Connect and returns it as JSON. getDaily
 * runs as a coroutine on the healthConnect scope. It first reads raw heart rate, steps, floors,
 * HRV, SpO2 and step cadence records into local collections, then fetches daily aggregates for the
 * same range. It then walks the range in 86400-second steps, filtering each collection and picking
 * the aggregate for that day. The JSON goes either to postDataToTerra, with a fresh reference id
 * handed to the callback, or straight to the callback.
 */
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

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

/**
 * Uses healthConnectClient for all reads. The healthConnect instance supplies the coroutine scope
 * and the posting call, and devId is only forwarded when posting.
 */
class Daily (
        private val healthConnectClient: HealthConnectClient,
        private val devId: String,
        private val healthConnect: HealthConnect
) {

    private val gson = Gson()
    /**
     * This is an offset in seconds, since it goes to ZoneOffset.ofTotalSeconds. It is read once
     * per instance, so every call on this instance uses the offset captured when the object was
     * built.
     */
    private val timezone = getTimeZone()

    /**
     * startDate and endDate are epoch milliseconds, and only their calendar days matter. The
     * callback receives success, then the JSON or a reference id, then an error that both shown
     * paths leave null.
     */
    fun getDaily(
            packageName: String,
            startDate: Long,
            endDate: Long,
            triggeredByScheduler: Boolean,
            toWebhook: Boolean,
            callback: (Boolean, String, TerraError?) -> Unit
    ): Job {

        return healthConnect.launch {
            // The instant is truncated to UTC midnight, and the atOffset/toInstant round trip
            // leaves it unchanged. Subtracting the offset then shifts it to local midnight. With
            // an offset of 3600 and a UTC midnight at second D, start is D - 3600.
            val start = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant().minusSeconds(timezone.toLong())
            // This is the same shift as start plus one whole day, so the end date's day is
            // included. When startDate and endDate fall on the same UTC day, end - start is
            // exactly 86400 and one daily entry is produced.
            val end = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant().plusSeconds(ONE_DAY).minusSeconds(timezone.toLong())

            // Health Connect's own package gets an empty origin set, which reads records from
            // every app. Any other package restricts all reads and aggregates to that app.
            val dataOriginFilter = if (packageName != "com.google.android.apps.healthdata") setOf(DataOrigin(packageName)) else emptySet()

            val dailies = mutableSetOf<DailyData>()

            // This flag is shared by every read below and is never reset. One manual-entry record
            // of any type marks every day in the result as manual.
            var isManual = false
            val hrSamples: MutableSet<HRSampleS> = mutableSetOf()
            val stepSamples: MutableSet<StepSamplesS> = mutableSetOf()
            val floorClimbSamples: MutableSet<FloorClimbedSampleS> = mutableSetOf()
            val hrvSamples: MutableSet<HRVSampleS> = mutableSetOf()
            val spo2Samples: MutableSet<Spo2SampleS> = mutableSetOf()

            // This fails only when endDate's UTC day precedes startDate's. The resulting
            // IllegalArgumentException is thrown inside the coroutine, so the callback is not
            // called.
            require(start.isBefore(end)) { "end time needs be after start time" }
            val timeRangeFilter = TimeRangeFilter.between(start, end)
            // Each read collects a flow of responses, and every record in each response is
            // flattened into its collection. Days are assigned later by timestamp.
            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    HeartRateRecord::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.records) {
                    for (sample in record.samples) {
                        // Each heart rate sample inside a record becomes its own entry, stamped
                        // with the sample's time rather than the record's.
                        hrSamples.add(HRSampleS(sample.beatsPerMinute, sample.time.toEpochMilli()))
                        isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                    }
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    StepsRecord::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.records) {
                    // The record's full count is stamped at its start time. A record that crosses
                    // midnight is counted entirely on the day it starts.
                    stepSamples.add(StepSamplesS(record.count, record.startTime.toEpochMilli()))
                    isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    FloorsClimbedRecord::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.records) {
                    floorClimbSamples.add(FloorClimbedSampleS(record.floors, record.startTime.toEpochMilli()))
                    isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.records) {
                    // HRV values are kept per reading so the day loop can average them for each
                    // day.
                    hrvSamples.add(HRVSampleS(record.heartRateVariabilityMillis, record.time.toEpochMilli()))
                    isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                }
            }

            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    OxygenSaturationRecord::class,
                    timeRangeFilter,
                    dataOriginFilter
                )
            ).collect {
                for (record in it.records) {
                    // The percentage is stored as its raw value.
                    spo2Samples.add(Spo2SampleS(record.percentage.value, record.time.toEpochMilli()))
                    isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                }
            }

            // Steps estimated from cadence, each at its sample's time in milliseconds
            val stepsFromCadence = mutableListOf<Pair<Long, Double>>()
            // The fourth argument asks for descending order. This does not change the estimates,
            // because each record tracks its own previous sample time.
            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ReadRecordsRequest(
                    StepsCadenceRecord::class,
                    timeRangeFilter,
                    dataOriginFilter,
                    false
                )
            ).collect {
                for (record in it.records) {
                    // The first sample's interval is measured from the record's start, and later
                    // ones from the previous sample.
                    var previousDate = record.startTime
                    record.samples.forEach {
                        // Steps are rate (steps per minute) times the elapsed seconds divided by
                        // 60. For a sample 30 s after the record starts with rate 120, that gives
                        // 120 * 30 / 60 = 60 steps. Sub-second parts of the times are dropped.
                        stepsFromCadence.add(it.time.toEpochMilli() to it.rate * (it.time.epochSecond - previousDate.epochSecond) / 60)
                        previousDate = it.time
                    }
                    isManual = isManual || record.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                }
            }

            // Every metric here is read from the same per-day aggregate result in the loop below.
            val metrics = setOf(
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_AVG,
                StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL,
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                RestingHeartRateRecord.BPM_AVG,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
            )

            // Each returned entry is matched to a day only by its startTime, so buckets must start
            // exactly on the loop's day boundaries to be used.
            val aggregateRecord = HealthConnect.readAggregateDataByDay(
                healthConnectClient,
                metrics,
                timeRangeFilter,
                dataOriginFilter
            )

            // roll up daily data
            for (it in start.epochSecond until end.epochSecond step ONE_DAY) {
                // If no bucket starts at this second, aggr stays null. Every aggregate field of
                // the day is then null, and the step count falls back to the cadence estimate.
                var aggr = aggregateRecord.filter { record ->
                    record.startTime.epochSecond == it
                }.map { data -> data.result }.firstOrNull()

                // Every per-day filter below uses the half-open range [timestamp, endTimestamp),
                // so a sample exactly at midnight belongs to the later day.
                val timestamp = it * 1000
                val endTimestamp = (ONE_DAY + it) * 1000
                // The HRV samples are filtered once because they feed both the day's sample set
                // and its average.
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
                        aggr?.get(HeartRateRecord.BPM_MIN),
                        aggr?.get(HeartRateRecord.BPM_AVG),
                        aggr?.get(HeartRateRecord.BPM_MAX),
                        aggr?.get(RestingHeartRateRecord.BPM_AVG),
                        if (dayHrvSamples.isEmpty()) null
                        else dayHrvSamples.sumOf { it.hrv } / dayHrvSamples.size,
                        aggr?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis(),
                        aggr?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
                        aggr?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
                        aggr?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
                        aggr?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
                        aggr?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                        aggr?.get(StepsRecord.COUNT_TOTAL) ?: stepsFromCadence.filter { (time, _) ->
                            time < endTimestamp && time >= timestamp
                        }.sumOf { it.second }.roundToLong(),
                        null,
                        aggr?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories
                    )
                )
            }

            // The whole set of days is serialized at once. Days with no data still appear, with
            // empty sample sets and null aggregates.
            val dailyString = gson.toJson(dailies)
            if (toWebhook) {
                // A new random id is created for each post, and the callback then returns this id
                // instead of the data.
                val referenceId = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(
                    dailyString,
                    "daily",
                    devId,
                    packageName,
                    referenceId,
                    triggeredByScheduler
                )
                // The callback runs only after postDataToTerra returns, and it reports success
                // without checking anything from that call.
                return@launch callback(true, referenceId, null)
            }
            // Without the webhook, the serialized days are handed to the caller directly.
            return@launch callback(true, dailyString, null)
        }
    }

    companion object {
        const val TAG = "HCDailyGetter"
        /**
         * This is one day in seconds. The loop adds it to epoch seconds, and multiplying by 1000
         * turns it into milliseconds for the sample filters.
         */
        const val ONE_DAY = 86400L
    }
}
