/*
 * Sets up and drives one device's health-data connections for a developer id. The constructor
 * registers a notification channel and a Health Connect permission launcher, then asks the
 * backend's initSDK endpoint for sync intervals, scopes and already-connected users. Each returned
 * user is restored through initHealthConnect or initFreeStyleLibre, which share a latch the
 * constructor waits on before reporting through its completion callback. New connections go
 * through initConnection, which posts to authenticateSDKUser and hands the reply to handler
 * classes. Once a HealthConnect instance exists, the get methods, subscribe and
 * allGivenPermissions delegate to it, while readGlucoseData and checkAuth cover the glucose sensor
 * and the backend's auth check.
 */
package co.dalnorex.terra

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.InitialiseSDKModel
import co.dalnorex.terra.models.SetCustomPermissions
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.sensors.StepWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Built only through createInstance. The constructor starts the init request at once and reports
 * its outcome through completion. As a CoroutineScope, its launch calls run on the fixed thread
 * pool declared below.
 */
class TerraManager private constructor(internal val devId: String, private val context: Context, private val referenceId: String? = null, private val completion: (Boolean, TerraError?) -> Unit) : CoroutineScope {
    /**
     * Fallback sync intervals in milliseconds until the init response replaces them.
     */
    private var activityTimer: Long = TWENTY_MINUTES
    private var dailyTimer: Long = EIGHT_HOURS
    private var bodyTimer: Long = EIGHT_HOURS
    private var sleepTimer: Long = EIGHT_HOURS
    private var nutritionTimer: Long = EIGHT_HOURS
    /**
     * Private store for the timers, dev id, scheduler flag, FSL flag, custom permissions and
     * subscribed types. Later inits read it again, as does readGlucoseData.
     */
    internal val preferences =
        context.getSharedPreferences(TERRA_PREFS, Context.MODE_PRIVATE)
    /**
     * Because this is a SupervisorJob, one failed launch does not cancel the scope or the other
     * launches.
     */
    private val job: Job = SupervisorJob()
    /**
     * Backs coroutineContext, so the connection work started by initConnection runs on up to five
     * pool threads.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)

    /**
     * Null until a HealthConnect session is created. The data getters, subscribe,
     * allGivenPermissions and executeSubscriptionQueries all check or use it. In this file it is
     * created only in initHealthConnect, and only when it is still null.
     */
    internal var healthConnect: HealthConnect? = null
    /**
     * Assigned only from a successful init response's full_scopes. initConnection refuses to run
     * while it is uninitialized, so connections cannot start before init succeeds.
     */
    internal lateinit var permissions: Set<Permissions>

    /**
     * Null when the system returns no NotificationManager. The channel creation in init is then
     * skipped.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /**
     * At most one of the two launchers is registered, chosen by API level in init. Both stay null
     * when context is not an AppCompatActivity or registration throws. Both are handed to
     * HealthConnect on creation.
     */
    internal var healthConnectPermissionLauncherAndroid14: ActivityResultLauncher<Array<String>>? = null
    internal var healthConnectPermissionLauncher: ActivityResultLauncher<Set<String>>? = null

    companion object {
        private const val TAG = "TerraManager"

        /**
         * This is the only way to build an instance; the private constructor begins network work
         * as soon as it runs.
         */
        internal fun createInstance(devId: String, context: Context, referenceId: String?, completion: (Boolean, TerraError?) -> Unit): TerraManager {
            return TerraManager(devId, context, referenceId, completion)
        }

        /**
         * Shared by every instance. Each successful init replaces it, and getUserId searches it.
         */
        internal var users = ArrayList<Users>()

        const val TERRA_PREFS = "co.dalnorex.terra.prefs"

        /**
         * Process-wide flag that starts false. AtomicBoolean lets threads read and change it
         * atomically without locks.
         */
        var sensorScanning: AtomicBoolean = AtomicBoolean(false)

        /**
         * Maps a lowercase resource name to the suffix appended to ANDROID_ID to form a
         * per-resource user identifier. For example, "health_connect" gives "hc", so the
         * identifier becomes ANDROID_ID + "hc". Any other name, including "samsung", gives an
         * empty suffix.
         */
        fun resourceToIdEndings(resource: String): String {
            return when (resource) {
                "freestylelibresdk" -> "sfsl"
                "health_connect" -> "hc"
                "google_fit" -> "gsdk"
                "googlefit" -> "gsdk"
                else -> ""
            }
        }

        /**
         * Gives the same suffixes keyed by app package name. Any package other than the two listed
         * yields an empty suffix.
         */
        fun uniqueIdEndings(packageName: String): String {
            return if (packageName == "com.google.android.apps.fitness") {
                "gsdk"
            } else if (packageName == "com.google.android.apps.healthdata") {
                "hc"
            } else {
                ""
            }
        }

        /**
         * Health Connect's own permission contract. Input and output are permission strings, and
         * the output is the granted subset. init uses it below API 34.
         */
        internal val permissionContract: ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()

        /**
         * Holds the latest granted set from whichever launcher reported last. Each result
         * overwrites it rather than merging into it.
         */
        internal var grantedPermissions = setOf<String>()
    }

    init {
        // A low-importance channel is created on every construction. Creating a channel with an
        // existing id updates it instead of failing.
        val notificationChannel = NotificationChannel(
            "co.dalnorex.terra.notification",
            "Scheduler Service",
            NotificationManager.IMPORTANCE_LOW
        )

        notificationManager?.createNotificationChannel(notificationChannel)

        // registerForActivityResult is only available on activity classes, so other contexts get
        // no launcher and HealthConnect receives nulls.
        if (context is AppCompatActivity) {
            try {
                // From API 34 the standard multiple-permission contract is used. Its result maps
                // each requested permission string to whether it was granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    healthConnectPermissionLauncherAndroid14 = context.registerForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { values ->

                        val trueKeys = mutableSetOf<String>()

                        // Only keys whose value is true are kept, so denied permissions never
                        // reach grantedPermissions.
                        values.forEach { (key, value) ->
                            if (value) {
                                trueKeys.add(key)
                            }
                        }

                        grantedPermissions = trueKeys

                        // Called after grantedPermissions is assigned, so the callback sees the
                        // new set. The instance passed may still be null at this point.
                        HealthConnect.permissionCallback(healthConnect)
                    }
                } else {
                    healthConnectPermissionLauncher = context.registerForActivityResult(permissionContract) { healthConnectPermissions ->
                        grantedPermissions = healthConnectPermissions
                        HealthConnect.permissionCallback(healthConnect)
                    }
                }
            } catch (e: IllegalStateException) {
                // Registering after the activity has started throws IllegalStateException. Here
                // the error is only logged, and both launchers stay null.
                Log.e(TAG, "Attempt to call on resumed state")
            }

        }

        // Unlike the per-resource calls, this identifier is ANDROID_ID alone, with no suffix.
        val request = HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/auth/initSDK?resource_user_identifier=${uniqueId}")
            .withInput(InitialiseSDKModel::class.java)
            .setHeaders(mapOf("dev-id" to devId))
            .build()

        request.getResponseFromRequest { data: Any? ->
            val model = data as? InitialiseSDKModel
            // Any other status, or a reply that is not an InitialiseSDKModel, goes to the else
            // branch.
            if (model?.status == "success") {
                // webhook_intervals holds five values in minutes, in the order activity, daily,
                // body, sleep, nutrition. Each is converted to milliseconds; for example, 30
                // becomes 1,800,000. A null list throws from !!, and fewer than five entries throw
                // IndexOutOfBoundsException.
                activityTimer = (model.webhook_intervals!![0] * 60000).toLong()
                dailyTimer = (model.webhook_intervals[1] * 60000).toLong()
                bodyTimer = (model.webhook_intervals[2] * 60000).toLong()
                sleepTimer = (model.webhook_intervals[3] * 60000).toLong()
                nutritionTimer = (model.webhook_intervals[4] * 60000).toLong()

                // Each put uses its own editor. apply updates the in-memory values at once and
                // writes to disk asynchronously.
                preferences.edit().putLong(BODY_TIMER, bodyTimer).apply()
                preferences.edit().putLong(SLEEP_TIMER, sleepTimer).apply()
                preferences.edit().putLong(ACTIVITY_TIMER, activityTimer).apply()
                preferences.edit().putLong(DAILY_TIMER, dailyTimer).apply()
                preferences.edit().putLong(NUTRITION_TIMER, nutritionTimer).apply()
                preferences.edit().putString(DEVID, devId).apply()

                // Assigning permissions here is what lets initConnection proceed afterwards.
                permissions = Permissions.fromScopes(model.full_scopes!!)

                // Defaults to true when initConnection has never stored a choice.
                val schedulerOn = preferences.getBoolean(SCHEDULER_ON_KEY, true)

                // Replaces the shared list, dropping users left from any earlier init.
                users = model.users!!

                // Do Health Connect stuff now
                val countDownLatchHC = CountDownLatch(users.size)

                // The latch above was sized to one count per returned user; each branch below is
                // expected to release one count.
                val workManager = WorkManager.getInstance(context)

                // Passed to the scheduler callback; work built with these constraints runs only
                // while a network connection is present.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // Health-Connect-type users break out of the when and continue to
                // initHealthConnect below. FreeStyle Libre users are restored by
                // initFreeStyleLibre, which counts the latch down and returns. Any other resource
                // is logged and skipped without a countdown, so the await below then runs its full
                // two seconds.
                users.forEach Data@{ user ->
                    when (user.resource) {
                        "SAMSUNG", "HEALTH_CONNECT", "GOOGLEFIT" -> {
                        }
                        "FREESTYLELIBRESDK" -> {
                            // The userId is known, so this call only records flags and releases
                            // the latch. The empty callback ignores the result.
                            initFreeStyleLibre(
                                userId = user.user_id,
                                token = null,
                                context = context,
                                startIntent = null,
                                latch = countDownLatchHC
                            ) { _, _ ->

                            }
                            return@Data
                        }
                        else -> {
                            Log.e(TAG, "Unknown resource?")
                            return@Data
                        }
                    }

                    // These are names saved earlier under HC_CUSTOM_PERMISSIONS. valueOf throws
                    // IllegalArgumentException for a stored name that is no longer a
                    // CustomPermissions value.
                    val connectingForPermissions = preferences.getStringSet(HC_CUSTOM_PERMISSIONS, setOf())!!.map { CustomPermissions.valueOf(it) }.toSet()

                    // userId is set and token is null, so this never reaches the network path.
                    // Each scheduler callback is built per user, carrying that user, the scheduler
                    // flag, the constraints and the WorkManager.
                    initHealthConnect(
                        userId = user.user_id,
                        connection = user.resource,
                        token = null,
                        context = context,
                        permissions = permissions,
                        customPermissions = connectingForPermissions,
                        latch = countDownLatchHC,
                        // Schedules the background sync once the user is connected
                        function = TerraManagerSchedulerCallback(schedulerOn, constraints, user, this, workManager)
                    )
                }


                try {
                    // Waits at most two seconds. The Boolean result of await is not checked, so
                    // the code proceeds whether or not every user has counted down.
                    countDownLatchHC.await(2, TimeUnit.SECONDS)
                    // Only has an effect when a Health-Connect-type user has created healthConnect
                    // and an update handler is set.
                    executeSubscriptionQueries()
                    completion(true, null)
                } catch (e: InterruptedException) {
                    // Reached only when the waiting thread is interrupted; a null exception
                    // message becomes an empty string.
                    completion(false, UnexpectedError(e.message ?: ""))
                }

            } else {
                // The dev-id message is matched exactly. Every other failure, including a null
                // model, becomes UnexpectedError carrying the message or an empty string.
                if (model?.message == "Invalid dev-id was provided") {
                    completion(false, InvalidDevId(model.message))
                } else {
                    completion(false, UnexpectedError(model?.message ?: ""))
                }
            }
        }
    }

    /**
     * Restores change requests for the types saved by subscribe. It needs both an update handler
     * and a HealthConnect instance. requestChanges is called once for each saved name other than
     * STEPS; for example, STEPS plus two other names gives two calls. Steps are left out because
     * subscribe covers them with the periodic StepWorker.
     */
    private fun executeSubscriptionQueries() {
        if (Terra.updateHandler != null) {
            if (healthConnect != null) {
                val subscriptions = preferences.getStringSet(SUBSCRIBED_TYPES, setOf<String>())
                if (subscriptions != null) {
                    if (subscriptions.isNotEmpty()) {
                        for (type in subscriptions) {
                            if (type != DataTypes.STEPS.name) {
                                healthConnect!!.requestChanges(Terra.updateHandler!!)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Connects or restores the FreeStyle Libre glucose sensor. A null userId means a new
     * connection: the method posts to authenticateSDKUser with the token and hands the reply to
     * FreeStyleLibreInitHandler, together with the callback, the latch, the start intent and the
     * context.
     */
    private fun initFreeStyleLibre(
        userId: String?,
        token: String?,
        context: Context,
        startIntent: String?,
        latch: CountDownLatch?,
        function: (Boolean, TerraError?) -> Unit
    ) {
        // A known userId means the user is already connected. The method only records the flags
        // and dev id that readGlucoseData and the scan path read, releases init's latch, and makes
        // no request.
        if (userId != null) {
            preferences.edit().putBoolean(TERRA_ENABLE_FSL_SDK, true).apply()

            if (startIntent != null) {
                preferences.edit().putString(TERRA_FSL_SCAN_FROM_BACKGROUND, startIntent).apply()
            }

            // The dev id goes into a separate preferences file named TERRA_DEV_ID, under a key of
            // the same name, not into TERRA_PREFS.
            context.getSharedPreferences(TERRA_DEV_ID, Context.MODE_PRIVATE).edit().putString(TERRA_DEV_ID, devId).apply()
            latch?.countDown()
            return
        }

        // The identifier is ANDROID_ID + "sfsl", the same suffix resourceToIdEndings gives for
        // freestylelibresdk. reference_id is appended only when it is set. token!! throws when no
        // token is passed; initConnection always passes one.
        val request = HTTPRequestClient.Builder()
            .setUrl(if (referenceId != null) "$BASE_URL/auth/authenticateSDKUser?resource=freestylelibresdk&resource_user_identifier=" + uniqueId + "sfsl" + "&reference_id=" + referenceId else "$BASE_URL/auth/authenticateSDKUser?resource=freestylelibresdk&resource_user_identifier=" + uniqueId + "sfsl")
            .setHeaders(
                mapOf(
                    "dev-id" to devId,
                    "token" to token!!
                )
            )
            .method("POST")
            .withInput(InitUserModel::class.java)
            .build()

        request.getResponseFromRequest(FreeStyleLibreInitHandler(function, latch, this, startIntent, context))
    }

    /**
     * Returns the completion that was given at construction.
     */
    fun getCompletion(): ((Boolean, TerraError?) -> Unit) {
        return completion
    }

    /**
     * Recomputed on each access as the supervisor job plus a dispatcher over the shared
     * five-thread pool.
     */
    override val coroutineContext: CoroutineContext
        get() = job + executor.asCoroutineDispatcher()

    /**
     * Connects a GOOGLEFIT, SAMSUNG or HEALTH_CONNECT resource. It fails immediately when the
     * Health Connect SDK is not available, still counting the latch down so init's wait is
     * released. Otherwise it builds the permission set, then either restores a known user locally
     * or posts a new connection to the backend.
     */
    private fun initHealthConnect(userId: String?, connection: String, token: String?, context: Context, permissions: Set<Permissions>, customPermissions: Set<CustomPermissions>, latch: CountDownLatch?, function: (Boolean, TerraError?) -> Unit) {
        if (HealthConnectClient.getSdkStatus(this.context) != HealthConnectClient.SDK_AVAILABLE) {
            function(false, HealthConnectUnavailable("Health Connect is not available on this device"))
            latch?.countDown()
            return
        }

        // Custom permissions, when given, replace the scope-derived set entirely. Scopes with no
        // Health Connect mapping are dropped by mapNotNull. An empty list makes reduceOrNull
        // return null, which later code treats as an empty set.
        val healthConnectPermissions = if (customPermissions.isEmpty()) {
            permissions.mapNotNull { HealthConnect.mapTerraPermissionToHCPermission(it)?.permissions }.reduceOrNull { acc, set ->
                acc.union(
                    set
                )
            }
        } else {
            customPermissions.map { it.correspondingHealthConnectPermissions() }.reduceOrNull { acc, set -> acc.union(set) }
        }

        // A known user creates the single HealthConnect instance, which takes over the latch and
        // callback. If one already exists, success is reported and the latch released at once,
        // without a request.
        if (userId != null && healthConnect == null) {
            healthConnect = HealthConnect(context, devId, healthConnectPermissions ?: setOf(), healthConnectPermissionLauncher, healthConnectPermissionLauncherAndroid14, latch, function)
            healthConnect!!.start()
            return
        } else if (userId != null)  {
            function(true, null)
            latch?.countDown()
            return
        }

        // For example, "GOOGLEFIT" is lowercased to "googlefit", giving resource=googlefit and
        // identifier ANDROID_ID + "gsdk", while "SAMSUNG" gives no suffix. Locale.ROOT keeps the
        // lowercasing independent of the device locale. token!! requires the token that
        // initConnection supplies.
        val request = HTTPRequestClient.Builder()
            .setUrl(if (referenceId != null) "$BASE_URL/auth/authenticateSDKUser?resource=${connection.lowercase(
                Locale.ROOT)}&resource_user_identifier=${uniqueId}${resourceToIdEndings(connection.lowercase(Locale.ROOT))}&reference_id=${referenceId}" else "$BASE_URL/auth/authenticateSDKUser?resource=${connection.lowercase(Locale.ROOT)}&resource_user_identifier=${uniqueId}${resourceToIdEndings(connection.lowercase(Locale.ROOT))}")
            .setHeaders(
                mapOf(
                    "dev-id" to devId,
                    "token" to token!!
                )
            )
            .method("POST")
            .withOutput(SetCustomPermissions(((healthConnectPermissions ?: setOf()).map { it.substring(26) }.toSet())))
            .withInput(InitUserModel::class.java)
            .build()

        // The request body lists each permission string with its first 26 characters removed. The
        // handler also receives the connection, the custom permissions and the permission set, as
        // an empty Optional when there is none, so it can finish the connection.
        request.getResponseFromRequest(HealthConnectInitHandler(function, latch, this, connection, customPermissions, context, Optional.ofNullable(healthConnectPermissions)))
    }

    /**
     * Read fresh on every access. Combined with a resource suffix, it forms the user identifier
     * sent to the backend.
     */
    internal val uniqueId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Delegates to HealthConnect. When no instance exists, completion is never called.
     */
    fun allGivenPermissions(completion: (Set<String>) -> Unit) {
        return healthConnect?.getAllPermissions(completion) ?: Unit
    }

    /**
     * Matches backend messages by exact text. For example, "Current user limit has been reached"
     * gives UserLimitExceeded, and any other text gives UnexpectedError.
     */
    internal fun handleInitConnectionError(message: String): TerraError {
        return when (message) {
            "Invalid authentication token passed" -> {
                InvalidAuthToken(message)
            }
            "Current user limit has been reached" -> {
                UserLimitExceeded(message)
            }
            "Invalid dev-id was provided" -> {
                InvalidDevId(message)
            }
            else -> {
                UnexpectedError(message) // Generic Error
            }
        }
    }

    /**
     * Searches the shared users list from the latest successful init. It returns the user_id of
     * the first user whose resource string matches the connection, or null when none matches or
     * init has not succeeded.
     */
    fun getUserId(type: Connections): String? {
        return users.firstOrNull {
            it.resource == when (type) {
                Connections.GOOGLE_FIT -> "GOOGLEFIT"
                Connections.SAMSUNG -> "SAMSUNG"
                Connections.HEALTH_CONNECT -> "HEALTH_CONNECT"
                Connections.FREESTYLE_LIBRE -> "FREESTYLELIBRESDK"
            }
        }?.user_id
    }

    fun getReferenceId(): String? {
        return referenceId
    }

    /**
     * The scheduler choice is saved before the initialisation check, so it persists even when the
     * call is refused. Each branch launches its init on the coroutine pool with userId null, which
     * forces a fresh authenticateSDKUser request. No latch is passed.
     */
    fun initConnection(connection: Connections, token: String, context: Context, customPermissions: Set<CustomPermissions> = setOf(), schedulerEnabled: Boolean = true, startIntent: String? = null, completion: (Boolean, TerraError?) -> Unit = { _, _ -> }) {
        preferences.edit().putBoolean(SCHEDULER_ON_KEY, schedulerEnabled).apply()

        if (!this::permissions.isInitialized) {
            completion(false, TerraClassNotInitiated("Please make sure the Terra class is initialised properly"))
            return
        }

        when (connection) {
            Connections.GOOGLE_FIT -> launch {
                initHealthConnect(
                    userId = null,
                    connection = "GOOGLEFIT",
                    token = token,
                    context = context,
                    permissions = permissions,
                    customPermissions = customPermissions,
                    latch = null,
                    function = completion
                )
            }
            Connections.SAMSUNG -> launch {
                initHealthConnect(
                    userId = null,
                    connection = "SAMSUNG",
                    token = token,
                    context = context,
                    permissions = permissions,
                    customPermissions = customPermissions,
                    latch = null,
                    function = completion
                )
            }
            Connections.HEALTH_CONNECT -> launch {
                initHealthConnect(
                    userId = null,
                    connection = "HEALTH_CONNECT",
                    token = token,
                    context = context,
                    permissions = permissions,
                    customPermissions = customPermissions,
                    latch = null,
                    function = completion
                )
            }
            Connections.FREESTYLE_LIBRE -> launch {
                initFreeStyleLibre(
                    userId = null,
                    token = token,
                    context = context,
                    startIntent = startIntent,
                    latch = null,
                    function = completion
                )
            }
        }
    }

    private inline fun <reified T : Any> normalizeData(data: String, resource: String, dataType: String, function: (T?, TerraError?) -> Unit) {
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/normalize/${dataType}/${resource}?resource_user_id=${uniqueId + resourceToIdEndings(resource.lowercase(Locale.ROOT))}")
            .setHeaders(mapOf("dev-id" to devId))
            .withOutput(data)
            .withInput(T::class.java)
    }

    //<editor-fold desc="Active Fetch functions">


    fun getActivity(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Only the three Health Connect resources serve data; FREESTYLE_LIBRE gets
        // UnSupportedResource. ActivityCallbackHandler receives toWebhook, the caller's
        // completion, this manager and the type.
        when (type) {
            Connections.GOOGLE_FIT, Connections.SAMSUNG, Connections.HEALTH_CONNECT -> {
                if (healthConnect != null) {
                    healthConnect!!.getActivity(type, startDate, endDate, false, toWebhook, ActivityCallbackHandler(toWebhook, completion, this, type))
                } else {
                    Log.e(TAG, "Terra not connected.")
                    completion(false, null, Unauthorised("Not connected to Health Connect"))
                }
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(false, null, UnSupportedResource("Resource does not support this datatype"))
            }
        }
    }

    /**
     * Always reports failure, whatever type is passed.
     */
    @Suppress("unused")
    fun getAthlete(type: Connections, completion: (Boolean) -> Unit = { _ -> }) {
        Log.e(TAG, "No supported providers")
        completion(false)
    }

    fun getBody(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Routes the same way as getActivity. BodyCallbackHandler receives toWebhook, the caller's
        // completion, this manager and the type.
        when (type) {
            Connections.GOOGLE_FIT, Connections.SAMSUNG, Connections.HEALTH_CONNECT -> {
                if (healthConnect != null) {
                    healthConnect!!.getBody(type, startDate, endDate, false, toWebhook, BodyCallbackHandler(toWebhook, completion, this, type))
                } else {
                    Log.e(TAG, "Terra not connected.")
                    completion(false, null, Unauthorised("Not connected to Health Connect"))
                }
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(false, null, UnSupportedResource("Resource does not support this datatype"))
            }
        }
    }

    fun getDaily(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Daily data uses DailyResponseHandler, with the same arguments and the same Unauthorised
        // and UnSupportedResource failures.
        when (type) {
            Connections.GOOGLE_FIT, Connections.SAMSUNG, Connections.HEALTH_CONNECT -> {
                if (healthConnect != null) {
                    healthConnect!!.getDaily(type, startDate, endDate, false, toWebhook, DailyResponseHandler(toWebhook, completion, this, type))
                } else {
                    Log.e(TAG, "Terra not connected.")
                    completion(false, null, Unauthorised("Not connected to Health Connect"))
                }
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(false, null, UnSupportedResource("Resource does not support this datatype"))
            }
        }
    }

    fun getNutrition(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Unlike the other getters, the unsupported-resource branch here logs nothing before
        // completing.
        when (type) {
            Connections.GOOGLE_FIT, Connections.SAMSUNG, Connections.HEALTH_CONNECT -> {
                if (healthConnect != null) {
                    healthConnect!!.getNutrition(type, startDate, endDate, false, toWebhook, NutritionResponseHandler(toWebhook, completion, this, type))
                } else {
                    Log.e(TAG, "Terra not connected.")
                    completion(false, null, Unauthorised("Not connected to Health Connect"))
                }
            }
            else -> {
                completion(false, null, UnSupportedResource("Resource does not support this datatype"))
            }
        }
    }

    fun getSleep(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Sleep data is passed through SleepResponseHandler on the same routing.
        when (type) {
            Connections.GOOGLE_FIT, Connections.SAMSUNG, Connections.HEALTH_CONNECT -> {
                if (healthConnect != null) {
                    healthConnect!!.getSleep(type, startDate, endDate, false, toWebhook, SleepResponseHandler(toWebhook, completion, this, type))
                } else {
                    Log.e(TAG, "Terra not connected.")
                    completion(false, null, Unauthorised("Not connected to Health Connect"))
                }
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(false, null, UnSupportedResource("Resource does not support this datatype"))
            }
        }
    }


    fun getActivity(type: Connections, startDate: Long, endDate: Long, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Takes epoch seconds, not milliseconds; 3600 becomes one hour after the epoch. A
        // millisecond value would be read as a time one thousand times later.
        getActivity(type, Date.from(Instant.ofEpochSecond(startDate)), Date.from(Instant.ofEpochSecond(endDate)), toWebhook, completion)
    }

    fun getBody(type: Connections, startDate: Long, endDate: Long, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Uses the same seconds-based conversion as the activity overload, and the same applies to
        // the daily, nutrition and sleep overloads below.
        getBody(type, Date.from(Instant.ofEpochSecond(startDate)), Date.from(Instant.ofEpochSecond(endDate)), toWebhook, completion)
    }

    fun getDaily(type: Connections, startDate: Long, endDate: Long, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        getDaily(type, Date.from(Instant.ofEpochSecond(startDate)), Date.from(Instant.ofEpochSecond(endDate)), toWebhook, completion)
    }

    fun getNutrition(type: Connections, startDate: Long, endDate: Long, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        getNutrition(type, Date.from(Instant.ofEpochSecond(startDate)), Date.from(Instant.ofEpochSecond(endDate)), toWebhook, completion)
    }

    fun getSleep(type: Connections, startDate: Long, endDate: Long, toWebhook: Boolean = true, completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit = { _, _, _ -> }) {
        getSleep(type, Date.from(Instant.ofEpochSecond(startDate)), Date.from(Instant.ofEpochSecond(endDate)), toWebhook, completion)
    }

    //</editor-fold>

    //<editor-fold desc="Subscription service">

    @Throws(NoUpdateHandlerDetected::class, NotAuthenticated::class)
    fun subscribe(forDataTypes: Set<DataTypes>) {
        // Checked first, so a missing handler throws even when Health Connect is connected.
        if (Terra.updateHandler == null) {
            throw NoUpdateHandlerDetected("Please set an update handler first")
        }

        // when(true) takes the first branch whose condition is true, so this acts as an if on
        // healthConnect.
        when (true) {
            (healthConnect != null) -> {

                // Replaces the saved set rather than merging into it. executeSubscriptionQueries
                // reads it on the next init.
                preferences.edit().putStringSet(SUBSCRIBED_TYPES, forDataTypes.map { it.name }.toSet()).apply()

                val sensorTypes = forDataTypes.toMutableSet()
                if (forDataTypes.contains(DataTypes.STEPS)) {
                    val workManager = WorkManager.getInstance(context)
                    // Fifteen minutes is WorkManager's minimum periodic interval. A unique name
                    // with REPLACE means repeated subscribe calls keep a single steps job,
                    // replacing the existing one.
                    val stepRequest =
                        PeriodicWorkRequestBuilder<StepWorker>(
                            15,
                            TimeUnit.MINUTES
                        ).build()
                    workManager.enqueueUniquePeriodicWork(
                        "co.dalnorex.sensor.steps.update",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        stepRequest
                    )
                    // STEPS is removed so that a STEPS-only subscription requests no change feed.
                    sensorTypes.remove(DataTypes.STEPS)
                }
                // The other types are followed through Health Connect's change feed
                if (sensorTypes.isNotEmpty()) healthConnect!!.requestChanges(Terra.updateHandler!!)
            }
            else -> {
                throw NotAuthenticated("Please authenticate with Samsung Health or Google Fit for this feature")
            }
        }
    }

    //</editor-fold>

    fun readGlucoseData(completion: (FSLSensorDetails?) -> Unit) {
        // Built before the flag check, but started only when FSL is enabled.
        val backgroundIntent: Intent = Intent(context, FSLSensor::class.java)

        Log.d(TAG, "Reading Glucose data")
        // initFreeStyleLibre writes true for a known user. The default is false, so completion
        // gets null until the flag has been stored.
        val sdkInitiated = preferences.getBoolean(TERRA_ENABLE_FSL_SDK, false)
        if (sdkInitiated) {
            // The consumer is registered before the activity is started. It passes whatever it
            // receives on to completion.
            FSLSensor.setDataConsumer({
                completion(it)
            })

            // SINGLE_TOP reuses an FSLSensor activity already on top instead of stacking another.
            // A context that is no activity, such as the application, needs a new task for it.
            backgroundIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (context !is Activity) backgroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(backgroundIntent)

            Log.d(TAG, "Finished initialising glucose data read")
        } else {
            Log.e(TAG, "FSL has not yet been enabled. Did you call initConnection with FSL yet?")
            completion(null)
        }
    }

    //<editor-fold desc="Other utility functions">

    fun checkAuth(connection: Connections, callback: (Boolean) -> Unit) {
        // These suffixes match resourceToIdEndings. SAMSUNG has none, so its identifier is
        // ANDROID_ID alone.
        val endings = when (connection) {
            Connections.GOOGLE_FIT -> "gsdk"
            Connections.SAMSUNG -> ""
            Connections.HEALTH_CONNECT -> "hc"
            Connections.FREESTYLE_LIBRE -> "sfsl"
        }

        // This local value shadows the parameter with the URL path segment. For example,
        // HEALTH_CONNECT posts to /auth/health_connect/check_auth with identifier ANDROID_ID +
        // "hc".
        val connection = when (connection) {
            Connections.GOOGLE_FIT -> "googlefit"
            Connections.SAMSUNG -> "samsung"
            Connections.HEALTH_CONNECT -> "health_connect"
            Connections.FREESTYLE_LIBRE -> "freestylelibresdk"
        }

        val request = HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/auth/$connection/check_auth?resource_user_identifier=${uniqueId + endings}")
            .method("POST")
            .setHeaders(mapOf("dev-id" to devId))
            .withInput(BaseResponse::class.java)
            .build()

        // The reply is parsed as BaseResponse and handed to CheckAuthCallback, which wraps the
        // caller's callback.
        request.getResponseFromRequest(CheckAuthCallback(callback))
    }

    //</editor-fold>

    data class BaseResponse(val status: String, val message: String?)
}
