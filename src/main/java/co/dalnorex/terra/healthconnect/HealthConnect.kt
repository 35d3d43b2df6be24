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
import b3.AggregateMetric
import b3.AggregationResult
import b3.AggregationResultGroupedByDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import t3.q0_2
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
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val client = b3.a_2.getOrCreate(context)
    private val preferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    private val settled = AtomicBoolean(false)
    private var changes: Job? = null

    private val activity = Activity(client, devId, this)
    private val body = Body(client, devId, this)
    private val daily = Daily(client, devId, this)
    private val nutrition = Nutrition(client, devId, this)
    private val sleep = Sleep(client, devId, this)

    /** Called once the caller holds this connection, so that its completion can use it. */
    fun start() {
        val missing = permissions.toSet() - client.getGrantedPermissions()
        if (missing.isEmpty()) {
            settle()
        } else {
            // Asked from the main thread
            Handler(Looper.getMainLooper()).post {
                permissionLauncherAndroid14?.launch(missing.toTypedArray()) ?: permissionLauncher?.launch(missing) ?: settle()
            }
        }
    }

    private fun settle() {
        if (settled.compareAndSet(false, true)) {
            completion(true, null)
            latch?.countDown()
        }
    }

    /** The app whose records a connection reads. */
    private fun sourcePackage(type: Connections) = when (type) {
        Connections.GOOGLE_FIT -> "com.google.android.apps.fitness"
        Connections.SAMSUNG -> "com.sec.android.app.shealth"
        else -> "com.google.android.apps.healthdata"
    }

    fun getActivity(type: Connections, startDate: Date, endDate: Date, triggeredByScheduler: Boolean, toWebhook: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) =
        activity.getActivity(sourcePackage(type), startDate.time, endDate.time, triggeredByScheduler, toWebhook, callback)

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
        val userIdentifier = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + TerraManager.uniqueIdEndings(packageName)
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
        val types = preferences.getStringSet(SUBSCRIBED_TYPES, setOf())!!.map { DataTypes.valueOf(it) } - DataTypes.STEPS
        var token = client.getChangesToken(types.map { it.dataType }.toSet())
        changes?.cancel()
        changes = launch {
            while (isActive) {
                delay(CHANGES_POLL_INTERVAL)
                val response = client.getChanges(token)
                token = response.nextChangesToken
                preferences.edit().putString(HC_CHANGES_TOKEN, token).apply()
                response.upserted.groupBy { DataTypes.map.getValue(it::class) }.forEach { (type, records) ->
                    updateHandler(type, Update(Instant.now(), records.flatMap(::samples)))
                }
            }
        }
    }

    private fun samples(record: q0_2): List<TerraData> = when (record) {
        is t3.x_2 -> record.e.map { TerraData(it.b.toDouble(), it.a) }
        is t3.z0_2 -> listOf(TerraData(record.e.toDouble(), record.a))
        is t3.a1_2 -> listOf(TerraData(record.e.b(), record.a))
        is t3.n_2 -> listOf(TerraData(record.e.a(), record.a))
        else -> emptyList()
    }

    fun getAllPermissions(completion: (Set<String>) -> Unit) {
        completion(client.getGrantedPermissions())
    }

    /** The Health Connect permission strings that one Terra permission reads through. */
    data class HealthConnectPermissions(val permissions: Set<String>)

    companion object {
        private const val CHANGES_POLL_INTERVAL = 5_000L

        /** Called once the permission launcher has answered. */
        fun permissionCallback(healthConnect: HealthConnect?) {
            healthConnect?.settle()
        }

        private fun readPermissions(vararg types: KClass<out q0_2>) = HealthConnectPermissions(types.map { r3.a_2.a_3.a(it) }.toSet())

        fun mapTerraPermissionToHCPermission(permission: Permissions): HealthConnectPermissions? = when (permission) {
            Permissions.ACTIVITY -> readPermissions(t3.v_2::class, t3.x_2::class, t3.m_2::class, t3.n_2::class, t3.p0_2::class, t3.x0_2::class,
                t3.y0_2::class, t3.z0_2::class, t3.w_2::class, t3.o_2::class, t3.a_2::class, t3.a1_2::class, t3.d_2::class)
            Permissions.DAILY -> readPermissions(t3.x_2::class, t3.z0_2::class, t3.w_2::class, t3.y_2::class, t3.l0_2::class, t3.y0_2::class,
                t3.s0_2::class, t3.n_2::class, t3.o_2::class, t3.v_2::class, t3.a_2::class, t3.a1_2::class, t3.d_2::class)
            Permissions.BODY -> readPermissions(t3.c1_2::class, t3.x_2::class, t3.d1_2::class, t3.z_2::class, t3.y_2::class, t3.g_2::class,
                t3.e_2::class, t3.f_2::class, t3.l0_2::class, t3.e0_2::class, t3.k_2::class, t3.i_2::class, t3.d_2::class)
            Permissions.SLEEP -> readPermissions(t3.w0_2::class, t3.x_2::class, t3.y_2::class, t3.l0_2::class, t3.r0_2::class)
            Permissions.NUTRITION -> readPermissions(t3.j0_2::class, t3.a0_2::class)
            else -> null
        }

        private fun granted(client: b3.a_2, recordType: KClass<out q0_2>) = r3.a_2.a_3.a(recordType) in client.getGrantedPermissions()

        /** The records a request asks for, or nothing where that record type's permission isn't granted. */
        fun <T : q0_2> readRecordsIfPermissionsIncluded(client: b3.a_2, request: v3.d_2<T>): Flow<w3.d_2<T>> = flow {
            if (granted(client, request.recordType)) emit(client.readRecords(request))
        }

        /** The metrics whose permission is granted, over the whole range; null when there are none. */
        fun readAggregateData(client: b3.a_2, metrics: Set<AggregateMetric<*>>, timeRange: x3.a_2, origins: Set<u3.a_2>): AggregationResult? {
            val permitted = metrics.filter { granted(client, it.recordType) }.toSet()
            return if (permitted.isEmpty()) null else client.aggregate(permitted, timeRange, origins)
        }

        /** The same, one result for each day of the range that holds data. */
        fun readAggregateDataByDay(client: b3.a_2, metrics: Set<AggregateMetric<*>>, timeRange: x3.a_2, origins: Set<u3.a_2>): List<AggregationResultGroupedByDuration> {
            val permitted = metrics.filter { granted(client, it.recordType) }.toSet()
            return if (permitted.isEmpty()) emptyList() else client.aggregateGroupByDuration(permitted, timeRange, Duration.ofDays(1), origins)
        }
    }
}
