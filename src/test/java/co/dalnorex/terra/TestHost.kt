package co.dalnorex.terra

import android.app.Application
import android.content.Context
import android.health.connect.HealthConnectManager
import android.os.Looper
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import api.ApiReplacement
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.Update
import healthconnect.ShadowHealthConnectManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** The embedding app's and the device's part, for the tests: a fresh host, API and Health Connect each time. */
object TestHost {
    const val DEV_ID = "dev-test"
    const val API_KEY = "key-test"
    const val DEVICE = "a1b2c3"

    val app: Application get() = RuntimeEnvironment.getApplication()
    val healthConnect: HealthConnectClient get() = HealthConnectClient.getOrCreate(app)
    val metadata: Metadata get() = Metadata.unknownRecordingMethod()
    val prefs get() = app.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)

    /** Intervals in minutes: activity, daily, body, sleep, nutrition. */
    fun setUp(healthConnectPresent: Boolean = true, scopes: String = "101111", intervals: List<Int> = listOf(20, 480, 480, 480, 480)): ApiReplacement {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        if (healthConnectPresent) Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("healthconnect", Shadow.newInstanceOf(HealthConnectManager::class.java))
        // Robolectric keeps statics between tests: a WorkManager of this test's app
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        Terra.updateHandler = null
        TerraManager.sensorScanning.set(false)
        ShadowHealthConnectManager.reset()
        return ApiReplacement.start().apply {
            reset()
            addDeveloper(ApiReplacement.Developer(DEV_ID, API_KEY, scopes, intervals))
        }
    }

    /** Puts records into Health Connect, as another app on the device would. */
    fun insert(vararg records: Record) {
        runBlocking { healthConnect.insertRecords(records.toList()) }
    }

    /** Grants the permissions, as a person would in the Health Connect app. */
    fun grant(permissions: Collection<String>) = ShadowHealthConnectManager.grant(app, permissions)

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Calls the block with a callback and waits for the callback's value. */
    fun <T> await(block: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<Pair<T, Unit>>()
        block { result.set(it to Unit) }
        waitUntil { result.get() != null }
        return result.get().first
    }

    fun instance(context: Context = app, devId: String = DEV_ID): Pair<TerraManager, TerraError?> =
        await { done -> Terra.instance(devId, null, context) { manager, error -> done(manager to error) } }

    fun connect(manager: TerraManager, connection: Connections, token: String, context: Context = app): Pair<Boolean, TerraError?> =
        await { done -> manager.initConnection(connection, token, context) { success, error -> done(success to error) } }

    /** A manager connected to Health Connect with every permission it asks for already granted. */
    fun healthConnectManager(api: ApiReplacement): TerraManager {
        grant(HEALTH_CONNECT_PERMISSIONS)
        val manager = instance().first
        connect(manager, Connections.HEALTH_CONNECT, api.issueToken(DEV_ID))
        return manager
    }

    /** Subscribes to the type and collects the updates that reach Terra.updateHandler. */
    fun subscribe(manager: TerraManager, type: DataTypes): List<Pair<DataTypes, Update>> {
        val updates = CopyOnWriteArrayList<Pair<DataTypes, Update>>()
        Terra.updateHandler = { t, update -> updates += t to update }
        manager.subscribe(setOf(type))
        return updates
    }

    val HEALTH_CONNECT_PERMISSIONS = Permissions.values().mapNotNull { HealthConnect.mapTerraPermissionToHCPermission(it)?.permissions }.flatten()
}
