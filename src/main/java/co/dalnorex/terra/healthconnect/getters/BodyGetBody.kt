/*
 * Reads body-related Health Connect samples over a range of whole days, splits them into one
 * bucket per day and returns them as JSON, either directly or by posting them and returning a
 * reference id. The `getBody` extension turns the millisecond bounds into day boundaries shifted
 * by the `Body` timezone offset. It then runs one read request per record type, and a collector
 * fills a separate set for each. Each day's window filters every set into a `BodyData` entry.
 * Every entry is serialised together and handed to the callback.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.VO2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.ZoneOffset
import java.util.UUID

/**
 * Reports its outcome only through `callback`, with `true` as the first argument on every path
 * shown; a reversed range throws instead of calling back.
 */
internal suspend fun Body.getBody(
    packageName: String,
    startDate: Long,
    endDate: Long,
    toWebhook: Boolean,
    triggeredByScheduler: Boolean,
    callback: (Boolean, String?, TerraError?) -> Unit,
) {
    // An empty origin set puts no origin filter on the Health Connect read, so that one package
    // name returns data from every source; any other package name limits reads to records it
    // wrote.
    val dataOrigin = when (packageName) {
        "com.google.android.apps.healthdata" -> setOf()
        else -> setOf(DataOrigin(packageName))
    }

    // `truncatedTo(DAYS)` cuts to UTC midnight, and `atOffset(...).toInstant()` keeps the same
    // instant, so only `minusSeconds` moves it. For example, with `timezone` = 3600, a `startDate`
    // during 5 Jan UTC becomes 4 Jan 23:00 UTC, which is local midnight at +01:00.
    // `ofTotalSeconds` throws for offsets beyond ±18 hours.
    val startTime = java.time.Instant.ofEpochMilli(startDate)
        .truncatedTo(java.time.temporal.ChronoUnit.DAYS)
        .atOffset(ZoneOffset.ofTotalSeconds(this.timezone))
        .toInstant()
        .minusSeconds(this.timezone.toLong())
    // Ends at the local midnight after `endDate`'s day, so the day holding `endDate` is fully
    // included. When `startDate` and `endDate` fall on the same day, the range is exactly 86,400
    // seconds.
    val endTime = java.time.Instant.ofEpochMilli(endDate)
        .truncatedTo(java.time.temporal.ChronoUnit.DAYS)
        .atOffset(ZoneOffset.ofTotalSeconds(this.timezone))
        .toInstant()
        .plusSeconds(3600L * 24L) // move to start of next day
        .minusSeconds(this.timezone.toLong())

    // This can only fail when `endDate`'s UTC day is earlier than `startDate`'s, because the end
    // bound already gains a full day.
    if (!startTime.isBefore(endTime)) {
        throw IllegalArgumentException("end time needs be after start time")
    }

    val timeRange = TimeRangeFilter.between(startTime, endTime)

    // Each set below is passed to a collector that stores that record type's converted samples.
    // The sets are only read later, when the per-day buckets are built.
    val height: MutableSet<HeightSampleS> = mutableSetOf()
    val weight: MutableSet<WeightSampleS> = mutableSetOf()
    val bodyFatMass: MutableSet<BodyFatSampleS> = mutableSetOf()
    val hrv: MutableSet<HRVSampleS> = mutableSetOf()
    val vo2: MutableSet<VO2SampleS> = mutableSetOf()
    val heartRate: MutableSet<HRSampleS> = mutableSetOf()
    val bmr: MutableSet<BMRSampleS> = mutableSetOf()
    val oxygenSaturation: MutableSet<Spo2SampleS> = mutableSetOf()
    val bloodGlucose: MutableSet<BloodGlucoseSampleS> = mutableSetOf()
    val bloodPressure: MutableSet<BloodPressureSampleS> = mutableSetOf()
    val bodyTemperature: MutableSet<BodyTemperatureS> = mutableSetOf()
    val boneMass: MutableSet<BoneMassSampleS> = mutableSetOf()
    val leanBodyMass: MutableSet<LeanBodySampleS> = mutableSetOf()

    // The thirteen reads run one after another with the same time range and origin filter. Each
    // read's results go into its own set, so their order does not affect the output.
    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(Vo2MaxRecord::class, timeRange, dataOrigin)).collect(Vo2MaxCollector(vo2))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(HeartRateRecord::class, timeRange, dataOrigin)).collect(HeartRateCollector(heartRate))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(WeightRecord::class, timeRange, dataOrigin)).collect(WeightCollector(weight))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(HeightRecord::class, timeRange, dataOrigin)).collect(HeightCollector(height))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRange, dataOrigin)).collect(HrvCollector(hrv))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BodyFatRecord::class, timeRange, dataOrigin)).collect(BodyFatCollector(bodyFatMass))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BloodGlucoseRecord::class, timeRange, dataOrigin)).collect(BloodGlucoseCollector(bloodGlucose))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BloodPressureRecord::class, timeRange, dataOrigin)).collect(BloodPressureCollector(bloodPressure))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(OxygenSaturationRecord::class, timeRange, dataOrigin)).collect(Spo2Collector(oxygenSaturation))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(LeanBodyMassRecord::class, timeRange, dataOrigin)).collect(LeanBodyCollector(leanBodyMass))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BoneMassRecord::class, timeRange, dataOrigin)).collect(BoneMassCollector(boneMass))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BodyTemperatureRecord::class, timeRange, dataOrigin)).collect(BodyTempCollector(bodyTemperature))

    HealthConnect.readRecordsIfPermissionsIncluded(this.healthConnectClient, ReadRecordsRequest(BasalMetabolicRateRecord::class, timeRange, dataOrigin)).collect(BmrCollector(bmr))

    // Collects one `BodyData` per day in the range; days without samples still get an entry with
    // empty sets.
    val records: MutableSet<BodyData> = mutableSetOf()

    // Both bounds come from UTC midnights moved by the same offset, so their difference is a whole
    // number of days. The loop therefore covers every day exactly once. For example, a two-day
    // range gives two iterations, at `startTime` and at `startTime` + 86,400.
    for (unixTimeInSeconds in startTime.epochSecond until endTime.epochSecond step (24 * 3600)) {

        // Shadows the outer `Instant` bounds with epoch milliseconds; because `unixTimeInSeconds`
        // is a `Long`, the arithmetic is done in `Long`.
        val startTime = unixTimeInSeconds * 1000
        val endTime = (unixTimeInSeconds * 1000) + (24 * 3600 * 1000)

        // Every field uses the half-open window [start, end). A sample exactly at a day boundary
        // goes to the later day, and no sample is placed in two days.
        val daily: BodyData = BodyData(
            startTimeInMilli = startTime,
            endTimeInMilli = endTime,
            heightInM = height.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            weightInKg = weight.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            vo2MaxSeries = vo2.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            bodyFat = bodyFatMass.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            hrv = hrv.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            hr = heartRate.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            bmr = bmr.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            spo2 = oxygenSaturation.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            bloodGlucose = bloodGlucose.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            bloodPressure = bloodPressure.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            bodyTemperature = bodyTemperature.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            boneMass = boneMass.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
            leanBodyMass = leanBodyMass.filter { record ->
                record.timestampInMilli >= startTime && record.timestampInMilli < endTime
            }.toSet(),
        )

        records.add(daily)
    }

    // The whole multi-day set becomes a single JSON string, so its size grows with both the number
    // of days and the number of samples.
    val dataString = gson.toJson(records)

    // In webhook mode the caller receives only a fresh random reference id, and the JSON goes to
    // `postDataToTerra` under the `"body"` type together with the scheduler flag.
    if (toWebhook) {
        val referenceId = UUID.randomUUID().toString()
        healthConnect.postDataToTerra(dataString, "body", this.devId, packageName, referenceId, triggeredByScheduler)
        callback(true, referenceId, null)
    } else {
        // Without the webhook, the JSON itself is returned in the string slot of the callback.
        callback(true, dataString, null)
    }
}
