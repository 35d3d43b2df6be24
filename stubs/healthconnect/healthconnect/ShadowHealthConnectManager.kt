// Health Connect stand-in: the Health Connect service is a host and can't run here. A Robolectric
// shadow of the platform's HealthConnectManager, which the real client (androidx.health.connect)
// calls on Android 14 and later. It keeps the records inserted in this process, reads them by type,
// time range (by their start, end exclusive) and origin, computes the aggregates asked for from the
// records it holds (per slice of a duration too), and lists the records inserted after a change
// token. Grants go through the app's package info, where the client reads them. The embedding
// app's part (the example or a test) registers it as the "healthconnect" service, puts records in
// through the client and grants permissions, as a person would in the Health Connect app.
package healthconnect

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.BasalMetabolicRateRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ElevationGainedRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.FloorsClimbedRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.HydrationRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.NutritionRecord
import android.health.connect.datatypes.PowerRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.SpeedRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Velocity
import android.health.connect.datatypes.units.Volume
import android.os.OutcomeReceiver
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.roundToLong

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    companion object {
        private val records = mutableListOf<Record>()
        private val tokens = mutableMapOf<String, Pair<Set<Class<out Record>>, Int>>()

        /** The values that each aggregation reads from one record. */
        private val readings = mutableMapOf<AggregationType<*>, (Record) -> List<Any>>()

        @Suppress("UNCHECKED_CAST")
        private fun <R : Record> read(vararg types: AggregationType<*>, values: (R) -> List<Any>) =
            types.forEach { readings[it] = values as (Record) -> List<Any> }

        init {
            read<HeartRateRecord>(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX) { r -> r.samples.map { it.beatsPerMinute } }
            read<RestingHeartRateRecord>(RestingHeartRateRecord.BPM_AVG, RestingHeartRateRecord.BPM_MIN, RestingHeartRateRecord.BPM_MAX) { listOf(it.beatsPerMinute) }
            read<SpeedRecord>(SpeedRecord.SPEED_AVG, SpeedRecord.SPEED_MIN, SpeedRecord.SPEED_MAX) { r -> r.samples.map { it.speed } }
            read<PowerRecord>(PowerRecord.POWER_AVG, PowerRecord.POWER_MIN, PowerRecord.POWER_MAX) { r -> r.samples.map { it.power } }
            read<WeightRecord>(WeightRecord.WEIGHT_AVG, WeightRecord.WEIGHT_MIN, WeightRecord.WEIGHT_MAX) { listOf(it.weight) }
            read<StepsRecord>(StepsRecord.STEPS_COUNT_TOTAL) { listOf(it.count) }
            read<DistanceRecord>(DistanceRecord.DISTANCE_TOTAL) { listOf(it.distance) }
            read<ElevationGainedRecord>(ElevationGainedRecord.ELEVATION_GAINED_TOTAL) { listOf(it.elevation) }
            read<FloorsClimbedRecord>(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL) { listOf(it.floors) }
            read<ActiveCaloriesBurnedRecord>(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) { listOf(it.energy) }
            read<TotalCaloriesBurnedRecord>(TotalCaloriesBurnedRecord.ENERGY_TOTAL) { listOf(it.energy) }
            read<HydrationRecord>(HydrationRecord.VOLUME_TOTAL) { listOf(it.volume) }
            read<ExerciseSessionRecord>(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL) { listOf(Duration.between(it.startTime, it.endTime).toMillis()) }
            read<SleepSessionRecord>(SleepSessionRecord.SLEEP_DURATION_TOTAL) { listOf(Duration.between(it.startTime, it.endTime).toMillis()) }
            read<BasalMetabolicRateRecord>(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL) { listOf(it.basalMetabolicRate) }
            // Each nutrient's total, NAME_TOTAL, reads its own field, getName
            NutritionRecord::class.java.fields.filter { it.type == AggregationType::class.java }.forEach { field ->
                val getter = NutritionRecord::class.java.getMethod("get" + field.name.removeSuffix("_TOTAL").lowercase().split('_')
                    .joinToString("") { part -> part.replaceFirstChar(Char::uppercaseChar) })
                read<NutritionRecord>(field.get(null) as AggregationType<*>) { listOfNotNull(getter.invoke(it)) }
            }
        }

        @JvmStatic
        fun reset() = synchronized(records) {
            records.clear(); tokens.clear()
        }

        /** Grants the app the permissions, as the Health Connect app would. */
        fun grant(context: Context, permissions: Collection<String>) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            info.requestedPermissions!!.forEachIndexed { i, permission ->
                if (permission in permissions) info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
        }

        private fun Record.start(): Instant = if (this is IntervalRecord) startTime else (this as InstantRecord).time

        private fun select(types: (Record) -> Boolean, range: TimeInstantRangeFilter, origins: Set<DataOrigin>) = synchronized(records) {
            records.filter {
                types(it) && !it.start().isBefore(range.startTime) && it.start().isBefore(range.endTime) &&
                    (origins.isEmpty() || it.metadata.dataOrigin.packageName in origins.map(DataOrigin::getPackageName))
            }.sortedBy { it.start() }
        }

        private fun number(value: Any): Double = when (value) {
            is Number -> value.toDouble()
            is Energy -> value.inCalories
            is Mass -> value.inGrams
            is Length -> value.inMeters
            is Volume -> value.inLiters
            is Velocity -> value.inMetersPerSecond
            is Power -> value.inWatts
            else -> error("no number in $value")
        }

        private fun unit(type: Class<*>, value: Double): Any = when (type) {
            java.lang.Long::class.java -> value.roundToLong()
            Energy::class.java -> Energy.fromCalories(value)
            Mass::class.java -> Mass.fromGrams(value)
            Length::class.java -> Length.fromMeters(value)
            Volume::class.java -> Volume.fromLiters(value)
            Velocity::class.java -> Velocity.fromMetersPerSecond(value)
            Power::class.java -> Power.fromWatts(value)
            else -> value
        }

        /** Each aggregation's result over the records of its types within the range; none where no record holds a value. */
        private fun results(request: AggregateRecordsRequest<*>, range: TimeInstantRangeFilter): Map<Int, AggregateResult<*>> =
            request.aggregationTypes.mapNotNull { type ->
                val held = select({ it.recordType in type.applicableRecordTypeIds }, range, request.dataOriginsFilters)
                val values = held.flatMap { readings.getValue(type)(it) }.map(::number).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val result = when {
                    // The energy a basal metabolic rate burns over the range: its average power times the range's length, in calories
                    type == BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL ->
                        values.average() * Duration.between(range.startTime, range.endTime).seconds / 4.184
                    type.aggregateOperationType == AggregationType.SUM -> values.sum()
                    type.aggregateOperationType == AggregationType.AVG -> values.average()
                    type.aggregateOperationType == AggregationType.MIN -> values.min()
                    type.aggregateOperationType == AggregationType.MAX -> values.max()
                    else -> values.size.toDouble()
                }
                type.aggregationTypeIdentifier to AggregateResult(unit(type.aggregateResultClass, result))
                    .setZoneOffset(ZoneOffset.UTC).setDataOrigins(held.map { it.metadata.dataOrigin.packageName }.distinct())
            }.toMap()
    }

    /**
     * Inserts whatever it is given without checking the app's write permissions and never reports
     * an error, unlike the platform service, which rejects the call when a needed permission is
     * missing.
     */
    @Implementation
    protected fun insertRecords(newRecords: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        newRecords.forEach { it.metadata.id = UUID.randomUUID().toString() }
        synchronized(records) { records += newRecords }
        executor.execute { callback.onResult(InsertRecordsResponse(newRecords)) }
    }

    @Implementation
    protected fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // Only filter-based requests work here: a request by record ids, which the platform also
        // accepts, fails this cast with a ClassCastException.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        // Only an instant time range is handled; a local-time range filter, which the platform
        // accepts, fails the cast.
        val found = select(request.recordType::isInstance, filters.timeRangeFilter as TimeInstantRangeFilter, filters.dataOrigins).map(request.recordType::cast)
        // Every match comes back in one page, whatever page size the request set, with -1 as the
        // next page token, so a caller never gets a second page.
        executor.execute { callback.onResult(ReadRecordsResponse(if (filters.isAscending) found else found.reversed(), -1)) }
    }

    /**
     * Aggregates without checking read permissions, unlike the platform service, which fails the
     * call when they are missing.
     */
    @Implementation
    protected fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val response = AggregateRecordsResponse<T>(results(request, request.timeRangeFilter as TimeInstantRangeFilter))
        executor.execute { callback.onResult(response) }
    }

    /** One result for each slice of the range that holds data, from the range's start on. */
    @Implementation
    protected fun <T> aggregateGroupByDuration(
        request: AggregateRecordsRequest<T>, slice: Duration, executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException>
    ) {
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        val groups = generateSequence(range.startTime) { it.plus(slice) }.takeWhile { it.isBefore(range.endTime) }.mapNotNull { start ->
            val end = minOf(start.plus(slice), range.endTime!!)
            results(request, TimeInstantRangeFilter.Builder().setStartTime(start).setEndTime(end).build()).takeIf { it.isNotEmpty() }
                ?.let { AggregateRecordsGroupedByDurationResponse<T>(start, end, it) }
        }.toList()
        executor.execute { callback.onResult(groups) }
    }

    @Implementation
    protected fun getChangeLogToken(request: ChangeLogTokenRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>) {
        val token = synchronized(records) { newToken(request.recordTypes) }
        executor.execute { callback.onResult(ChangeLogTokenResponse(token)) }
    }

    private fun newToken(types: Set<Class<out Record>>) = tokens.size.toString().also { tokens[it] = types to records.size }

    /** The records of the token's types inserted since it was made, and the token to ask with next. */
    @Implementation
    protected fun getChangeLogs(request: ChangeLogsRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>) {
        val response = synchronized(records) {
            // An unknown token throws NoSuchElementException out of this call, instead of arriving
            // at the callback's onError as the platform's failures do.
            val (types, position) = tokens.getValue(request.token)
            val upserted = records.subList(position, records.size).filter { record -> types.any { it.isInstance(record) } }
            // Never lists deleted records and always reports no further page, so every change
            // since the token comes in this one response, whatever page size the request set.
            ChangeLogsResponse(RecordsParcel(upserted.map { it.toRecordInternal() }), emptyList(), newToken(types), false)
        }
        executor.execute { callback.onResult(response) }
    }
}
