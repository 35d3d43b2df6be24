// The embedding app's part, and no more. Robolectric stands in for the device, so this runs under
// its JUnit runner (README): it starts the Dalnorex API replacement, gives the host Health Connect,
// puts two days of steps and heart rate into the Health Connect stand-in with their permissions
// granted, initializes WorkManager, then calls Terra.instance, initConnection(HEALTH_CONNECT) and
// getDaily, and prints what comes back.
package example

import android.health.connect.HealthConnectManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.WorkManager
import api.ApiReplacement
import co.dalnorex.terra.Terra
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.HealthConnect
import com.google.gson.GsonBuilder
import healthconnect.ShadowHealthConnectManager
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // HealthConnect.postDataToTerra builds each upload's resource user id from ANDROID_ID, so
        // a fixed value keeps that id stable between runs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // Registers a HealthConnectManager under the "healthconnect" system service name on the
        // application's base context, so service lookups through that context return it.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("healthconnect", Shadow.newInstanceOf(HealthConnectManager::class.java))

        val api = ApiReplacement.start()
        // The developer id given here must match the one passed to Terra.instance and to
        // issueToken below.
        api.addDeveloper(ApiReplacement.Developer("example-dev", "example-key", "101111", listOf(20, 480, 480, 480, 480)))

        // truncatedTo(DAYS) cuts an Instant at midnight UTC. At 15:00 UTC, for example, yesterday
        // is midnight UTC of the previous day and today is midnight UTC of the current one.
        val yesterday = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS)
        val today = yesterday.plus(1, ChronoUnit.DAYS)
        val healthConnect = HealthConnectClient.getOrCreate(app)
        // Each day gets a one-hour steps record from 08:00 UTC and a one-minute heart rate record
        // with samples of 72 and 95 bpm, 59 seconds apart.
        runBlocking { healthConnect.insertRecords(listOf(yesterday to 8_400L, today to 3_100L).flatMap { (day, steps) ->
            val walk = day.plus(8, ChronoUnit.HOURS)
            listOf(StepsRecord(walk, null, walk.plus(1, ChronoUnit.HOURS), null, steps, Metadata.unknownRecordingMethod()),
                HeartRateRecord(walk, null, walk.plusSeconds(60), null, listOf(HeartRateRecord.Sample(walk, 72), HeartRateRecord.Sample(walk.plusSeconds(59), 95)),
                    Metadata.unknownRecordingMethod()))
        }) }
        // Grants every Health Connect permission that any Terra permission maps to. mapNotNull
        // drops the values that map to null, so HealthConnect.start finds nothing missing and
        // settles without a launcher.
        ShadowHealthConnectManager.grant(app, Permissions.values().mapNotNull { HealthConnect.mapTerraPermissionToHCPermission(it)?.permissions }.flatten())
        WorkManager.initialize(app, Configuration.Builder().build())

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // Holds the test thread until the last callback, because the connection's work runs on
        // Dispatchers.IO and the test would otherwise return first.
        val done = CountDownLatch(1)
        // Each call is made inside the previous one's callback, so instance, initConnection and
        // getDaily run in that order. The later steps are called whatever error the earlier
        // callback reports.
        Terra.instance("example-dev", null, activity) { terra, error ->
            println("Terra.instance: ${error ?: "ready"}")
            terra.initConnection(Connections.HEALTH_CONNECT, api.issueToken("example-dev"), activity) { connected, connectionError ->
                println("initConnection(HEALTH_CONNECT): $connected ${connectionError ?: ""}")
                // Asks for the range from yesterday's midnight to today's; HealthConnect.getDaily
                // converts both Dates to epoch milliseconds.
                terra.getDaily(Connections.HEALTH_CONNECT, Date.from(yesterday), Date.from(today), toWebhook = false) { success, payload, dailyError ->
                    println("getDaily: $success ${dailyError ?: ""}\n" + GsonBuilder().setPrettyPrinting().create().toJson(payload))
                    done.countDown()
                }
            }
        }
        // Blocks with no timeout, so the test ends only after getDaily's callback has counted
        // down.
        done.await()
    }
}
