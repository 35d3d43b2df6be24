/*
 * Connects the SDK to Health Connect for one developer. start compares the requested permissions
 * with those already granted and either settles at once or hands the missing ones to a launcher,
 * after which permissionCallback settles. settle runs the completion and counts down the latch at
 * most once. The five get methods choose the package whose records are read and delegate to getter
 * objects that share the client, the developer id and this scope; postDataToTerra uploads the JSON
 * those getters build. requestChanges polls the change feed in a loop, saving each token and
 * passing new records to an update handler. The companion maps Terra permissions to read
 * permissions and gates reads and aggregations on them.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HC_CHANGES_TOKEN
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.SUBSCRIBED_TYPES
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.getters.Activity
import co.dalnorex.terra.healthconnect.getters.Body
import co.dalnorex.terra.healthconnect.getters.Daily
import co.dalnorex.terra.healthconnect.getters.Nutrition
import co.dalnorex.terra.healthconnect.getters.Sleep
import co.dalnorex.terra.models.TerraData
import co.dalnorex.terra.models.Update
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

/**
 * One connection to Health Connect. start() asks for the permissions not granted yet, through
 * whichever launcher is given; the completion and the latch are called once they are settled,
 * granted or not. The getters run in this scope.
 */
class HealthConnect(
    private val context: Context,
    private val devId: String,
    private val permissions: Collection<String>,
    private val permissionLauncher: ActivityResultLauncher<Set<String>>?,
    private val permissionLauncherAndroid14: ActivityResultLauncher<Array<String>>?,
    private val latch: CountDownLatch?,
    private val completion: (Boolean, TerraError?) -> Unit
) : CoroutineScope {
    /**
     * SupervisorJob keeps a failed child, such as one getter's read, from cancelling the other
     * coroutines of this scope. Dispatchers.IO means start, the getters, the change loop and
     * getAllPermissions' completion run off the main thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val client = HealthConnectClient.getOrCreate(context)
    /**
     * The shared TerraManager preferences file: requestChanges reads the subscribed type names
     * from it and writes each changes token back to it.
     */
    private val preferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    /**
     * Set by the first settle. Both start and permissionCallback can reach settle, and this flag
     * keeps the completion and countDown to one run.
     */
    private val settled = AtomicBoolean(false)
    /**
     * The running poll loop, kept so that a new requestChanges can cancel it before starting
     * another.
     */
    private var changes: Job? = null

    /**
     * Each getter gets this object as its scope, so the coroutines it launches run on IO under the
     * same SupervisorJob.
     */
    private val activity = Activity(client, devId, this)
    private val body = Body(client, devId, this)
    private val daily = Daily(client, devId, this)
    private val nutrition = Nutrition(client, devId, this)
    private val sleep = Sleep(client, devId, this)

    /** Called once the caller holds this connection, so that its completion can use it. */
    fun start() = launch {
        // A set difference, with duplicates in permissions collapsed: if {A, B, C} is requested
        // and {B} is granted, {A, C} is left to ask for.
        val missing = permissions.toSet() - client.permissionController.getGrantedPermissions()
        if (missing.isEmpty()) {
            settle()
        } else {
            // Asked from the main thread
            Handler(Looper.getMainLooper()).post {
                // The elvis chain prefers the Android 14 launcher, which takes an array. launch
                // returns Unit, so a non-null launcher stops the chain, and settle is called here
                // only when both launchers are null. With a launcher, settle comes later through
                // permissionCallback.
                permissionLauncherAndroid14?.launch(missing.toTypedArray()) ?: permissionLauncher?.launch(missing) ?: settle()
            }
        }
    }

    /**
     * Always reports success. Whether permissions were granted is left to the companion's read
     * helpers, which skip record types without permission.
     */
    private fun settle() {
        if (settled.compareAndSet(false, true)) {
            // The completion runs before countDown, so a thread waiting on the latch resumes only
            // after the completion has returned.
            completion(true, null)
            latch?.countDown()
        }
    }

    /** The app whose records a connection reads. */
    private fun sourcePackage(type: Connections) = when (type) {
        // Every other connection, HEALTH_CONNECT among them, falls to the else branch.
        Connections.GOOGLE_FIT -> "com.google.android.apps.fitness"
        Connections.SAMSUNG -> "com.sec.android.app.shealth"
        else -> "com.google.android.apps.healthdata"
    }

    /**
     * Date.time gives epoch milliseconds; the connection type only chooses the source package.
     */
    fun getActivity(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        activity.getActivity(sourcePackage(type), startDate.time, endDate.time, triggeredByScheduler, toWebhook, callback)

    /**
     * Body.getBody takes toWebhook before triggeredByScheduler, the reverse of the other four
     * getters, as GetBodyBlock's call shows. Both are Booleans, so swapping them here would still
     * compile.
     */
    fun getBody(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        body.getBody(sourcePackage(type), startDate.time, endDate.time, toWebhook, triggeredByScheduler, callback)

    fun getDaily(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        daily.getDaily(sourcePackage(type), startDate.time, endDate.time, triggeredByScheduler, toWebhook, callback)

    fun getNutrition(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        nutrition.getNutrition(sourcePackage(type), startDate.time, endDate.time, triggeredByScheduler, toWebhook, callback)

    fun getSleep(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        sleep.getSleep(sourcePackage(type), startDate.time, endDate.time, triggeredByScheduler, toWebhook, callback)

    /** Uploads a getter's JSON to the API, which sends it on to the developer's webhook under the reference id. */
    fun postDataToTerra(data: String, type: String, devId: String, packageName: String, referenceId: String, triggeredByScheduler: Boolean) {
        // The resource user id is the device's ANDROID_ID followed by the ending that TerraManager
        // derives from the source package.
        val userIdentifier = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + TerraManager.uniqueIdEndings(packageName)
        // The type becomes a path segment, as in /sdk/upload/daily, and the dev-id header names
        // the developer.
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/sdk/upload/$type?resource_user_id=$userIdentifier&reference_id=$referenceId&triggered_by_scheduler=$triggeredByScheduler")
            .method("POST")
            .setHeaders(mapOf("dev-id" to devId))
            .withOutput(data)
            .build()
            .executeRequest()
    }

    /**
     * Follows the subscribed types other than STEPS through Health Connect's change feed, handing
     * the records added since to the update handler. A later call replaces the earlier one.
     */
    fun requestChanges(updateHandler: (DataTypes, Update) -> Unit) {
        // valueOf throws for a stored name that is not a DataTypes constant. STEPS is left out of
        // the feed; the steps test shows those updates come from the device's step counter
        // instead.
        val types = preferences.getStringSet(SUBSCRIBED_TYPES, setOf())!!.map { DataTypes.valueOf(it) } - DataTypes.STEPS
        // A fresh token is fetched synchronously on every call, so the loop reports only changes
        // made after this call. The token saved under HC_CHANGES_TOKEN is not read here.
        var token = runBlocking { client.getChangesToken(ChangesTokenRequest(types.map { it.dataType }.toSet())) }
        changes?.cancel()
        changes = launch {
            while (isActive) {
                // The first poll comes one interval after the call, and each later one comes an
                // interval after the previous handler calls return.
                delay(CHANGES_POLL_INTERVAL)
                val response = client.getChanges(token)
                // The token is advanced and saved before the handler runs, so the next poll asks
                // only for changes after this batch.
                token = response.nextChangesToken
                preferences.edit().putString(HC_CHANGES_TOKEN, token).apply()
                // Deletions are dropped. Records are grouped by the data type mapped from their
                // class, and getValue throws for a class missing from DataTypes.map. Two heart
                // rate records and a steps record give two handler calls, one per type, each
                // stamped with the current time.
                response.changes.filterIsInstance<UpsertionChange>().map { it.record }.groupBy { DataTypes.map.getValue(it::class) }.forEach { (type, records) ->
                    updateHandler(type, Update(Instant.now(), records.flatMap(::samples)))
                }
            }
        }
    }

    /**
     * A heart rate record gives one value per sample, so samples of 72 and 95 bpm become 72.0 and
     * 95.0. Steps, calories and distance give one value at the record's start. Any other record
     * type gives an empty list.
     */
    private fun samples(record: Record): List<TerraData> = when (record) {
        is HeartRateRecord -> record.samples.map { TerraData(it.beatsPerMinute.toDouble(), it.time) }
        is StepsRecord -> listOf(TerraData(record.count.toDouble(), record.startTime))
        is TotalCaloriesBurnedRecord -> listOf(TerraData(record.energy.inKilocalories, record.startTime))
        is DistanceRecord -> listOf(TerraData(record.distance.inMeters, record.startTime))
        else -> emptyList()
    }

    fun getAllPermissions(completion: (Set<String>) -> Unit) {
        launch { completion(client.permissionController.getGrantedPermissions()) }
    }

    /** The Health Connect permission strings that one Terra permission reads through. */
    data class HealthConnectPermissions(val permissions: Set<String>)

    companion object {
        private const val CHANGES_POLL_INTERVAL = 5_000L

        /** Called once the permission launcher has answered. */
        fun permissionCallback(healthConnect: HealthConnect?) {
            // A null connection is ignored; a second answer for the same connection is absorbed by
            // settle's flag.
            healthConnect?.settle()
        }

        /**
         * Duplicate record classes map to the same permission string, so the set holds each one
         * once.
         */
        private fun readPermissions(vararg types: KClass<out Record>) = HealthConnectPermissions(types.map { HealthPermission.getReadPermission(it) }.toSet())

        /**
         * Only ACTIVITY, DAILY, BODY, SLEEP and NUTRITION map to permissions; any other value
         * gives null. Record types such as HeartRateRecord appear under several Terra permissions,
         * so their read permission is shared among them.
         */
        fun mapTerraPermissionToHCPermission(permission: Permissions): HealthConnectPermissions? = when (permission) {
            Permissions.ACTIVITY -> readPermissions(ExerciseSessionRecord::class, HeartRateRecord::class, CyclingPedalingCadenceRecord::class,
                DistanceRecord::class, PowerRecord::class, SpeedRecord::class, StepsCadenceRecord::class, StepsRecord::class,
                FloorsClimbedRecord::class, ElevationGainedRecord::class, ActiveCaloriesBurnedRecord::class,
                TotalCaloriesBurnedRecord::class, BasalMetabolicRateRecord::class)
            Permissions.DAILY -> readPermissions(HeartRateRecord::class, StepsRecord::class, FloorsClimbedRecord::class, HeartRateVariabilityRmssdRecord::class,
                OxygenSaturationRecord::class, StepsCadenceRecord::class, RestingHeartRateRecord::class, DistanceRecord::class,
                ElevationGainedRecord::class, ExerciseSessionRecord::class, ActiveCaloriesBurnedRecord::class,
                TotalCaloriesBurnedRecord::class, BasalMetabolicRateRecord::class)
            Permissions.BODY -> readPermissions(Vo2MaxRecord::class, HeartRateRecord::class, WeightRecord::class, HeightRecord::class,
                HeartRateVariabilityRmssdRecord::class, BodyFatRecord::class, BloodGlucoseRecord::class,
                BloodPressureRecord::class, OxygenSaturationRecord::class, LeanBodyMassRecord::class, BoneMassRecord::class,
                BodyTemperatureRecord::class, BasalMetabolicRateRecord::class)
            Permissions.SLEEP -> readPermissions(SleepSessionRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
                OxygenSaturationRecord::class, RespiratoryRateRecord::class)
            Permissions.NUTRITION -> readPermissions(NutritionRecord::class, HydrationRecord::class)
            else -> null
        }

        /** The record type whose records each metric aggregates, from the metrics that the record types declare. */
        private val metricRecordTypes = listOf(ActiveCaloriesBurnedRecord::class, BasalMetabolicRateRecord::class, DistanceRecord::class,
            ElevationGainedRecord::class, ExerciseSessionRecord::class, FloorsClimbedRecord::class, HeartRateRecord::class, HydrationRecord::class,
            NutritionRecord::class, RestingHeartRateRecord::class, SpeedRecord::class, StepsRecord::class, TotalCaloriesBurnedRecord::class
        ).flatMap { type -> type.java.fields.filter { it.type == AggregateMetric::class.java }.map { it.get(null) as AggregateMetric<*> to type } }.toMap()

        /**
         * Asks the permission controller afresh on each call.
         */
        private suspend fun granted(client: HealthConnectClient, recordType: KClass<out Record>) = HealthPermission.getReadPermission(recordType) in client.permissionController.getGrantedPermissions()

        /** The metrics whose record type's read permission is granted, asking for the grants once. */
        private suspend fun permitted(client: HealthConnectClient, metrics: Set<AggregateMetric<*>>): Set<AggregateMetric<*>> {
            val granted = client.permissionController.getGrantedPermissions()
            // getValue throws NoSuchElementException for a metric that none of the listed record
            // types declares. StepsRecord.COUNT_TOTAL, for example, is kept only while the steps
            // read permission is granted.
            return metrics.filter { HealthPermission.getReadPermission(metricRecordTypes.getValue(it)) in granted }.toSet()
        }

        /** The records a request asks for, or nothing where that record type's permission isn't granted. */
        fun <T : Record> readRecordsIfPermissionsIncluded(client: HealthConnectClient, request: ReadRecordsRequest<T>): Flow<ReadRecordsResponse<T>> = flow {
            // The flow is cold: nothing is read until it is collected, and without the permission
            // it completes empty rather than throwing.
            if (granted(client, request.recordType)) emit(client.readRecords(request))
        }

        /** The metrics whose permission is granted, over the whole range; null when there are none. */
        suspend fun readAggregateData(client: HealthConnectClient, metrics: Set<AggregateMetric<*>>, timeRange: TimeRangeFilter, origins: Set<DataOrigin>): AggregationResult? {
            val permitted = permitted(client, metrics)
            // Metrics without permission are left out silently, so the result has no entries for
            // them.
            return if (permitted.isEmpty()) null else client.aggregate(AggregateRequest(permitted, timeRange, origins))
        }

        /** The same, one result for each day of the range that holds data. */
        suspend fun readAggregateDataByDay(client: HealthConnectClient, metrics: Set<AggregateMetric<*>>, timeRange: TimeRangeFilter, origins: Set<DataOrigin>): List<AggregationResultGroupedByDuration> {
            val permitted = permitted(client, metrics)
            // Buckets are one day long and counted from the range's start, so a range from 00:00
            // to 00:00 two days later splits into two.
            return if (permitted.isEmpty()) emptyList() else client.aggregateGroupByDuration(AggregateGroupByDurationRequest(permitted, timeRange, Duration.ofDays(1), origins))
        }
    }
}
