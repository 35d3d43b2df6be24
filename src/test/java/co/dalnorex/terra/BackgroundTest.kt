/*
 * Robolectric tests of the SDK's background work: the sync scheduled at init, ScheduleMimic's
 * per-type interval and upload, step updates derived from the step counter through StepWorker, and
 * what subscribe needs before it accepts types. The tests drive WorkManager directly, enqueueing
 * one-time requests and polling until they succeed, and they inspect named unique work. TestHost
 * supplies the API replacement, the Health Connect setup and the waits.
 */
package co.dalnorex.terra

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.health.connect.client.records.HeartRateRecord
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import co.dalnorex.terra.TestHost.DEV_ID
import co.dalnorex.terra.TestHost.app
import co.dalnorex.terra.TestHost.instance
import co.dalnorex.terra.TestHost.prefs
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.sensors.StepWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Instant
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val workManager get() = WorkManager.getInstance(app)

    private fun unique(name: String) = workManager.getWorkInfosForUniqueWork(name).get()

    /**
     * whileRunning runs between the enqueue and the wait, so a test can feed a worker that is
     * already waiting on something, as count does with sensor events.
     */
    private fun run(worker: Class<out ListenableWorker>, input: Data = Data.EMPTY, whileRunning: () -> Unit = {}) {
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        workManager.enqueue(request)
        whileRunning()
        TestHost.waitUntil { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun initSchedulesTheSyncForAConnectedUserUnlessTheSchedulerIsOff() {
        val api = TestHost.setUp()
        TestHost.healthConnectManager(api)
        instance()
        val scheduled = unique("co.dalnorex.health_connect.scheduler.mimic").single()
        // The stored input is read on another thread, since Room by default refuses database
        // queries on the main thread.
        val input = CompletableFuture.supplyAsync { (workManager as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(scheduled.id.toString())!!.input }.get()
        assertEquals("HEALTH_CONNECT", input.getString("resource"))
        assertEquals("ACTIVITY,BODY,DAILY,SLEEP,NUTRITION", input.getString("permissions"))

        // Reconnecting with schedulerEnabled = false, then cancelling and pruning all work, leaves
        // no old record. The empty result below therefore shows that the next instance() enqueued
        // nothing.
        TestHost.await<Boolean> { done -> instance().first.initConnection(Connections.HEALTH_CONNECT, api.issueToken(DEV_ID), app, schedulerEnabled = false) { s, _ -> done(s) } }
        workManager.cancelAllWork().result.get()
        workManager.pruneWork().result.get()
        instance()
        assertTrue(unique("co.dalnorex.health_connect.scheduler.mimic").isEmpty())
    }

    @Test
    fun scheduleMimicSyncsATypeOnceItsIntervalHasPassed() {
        val api = TestHost.setUp()
        TestHost.healthConnectManager(api)
        val now = Instant.now()
        TestHost.insert(HeartRateRecord(now.minusSeconds(3600), null, now, null, listOf(HeartRateRecord.Sample(now.minusSeconds(3600), 77)), TestHost.metadata))
        val input = Data.Builder().putString("resource", "HEALTH_CONNECT").putString("permissions", "DAILY").build()
        // The key under which ScheduleMimic keeps DAILY's last update for this resource, in epoch
        // seconds, used exactly as written.
        val key = "co.dalnorex.last.update.daily}.HEALTH_CONNECT"

        run(ScheduleMimic::class.java, input)
        // No value was stored, so the first run syncs and stores a time no earlier than now.
        assertTrue(prefs.getLong(key, 0) >= now.epochSecond)

        // Seven hours ago is within the interval, so the value stays. Nine hours ago, below, is
        // past it, so the interval lies between seven and nine hours.
        val withinInterval = now.epochSecond - 7 * 3600
        prefs.edit().putLong(key, withinInterval).commit()
        run(ScheduleMimic::class.java, input)
        assertEquals(withinInterval, prefs.getLong(key, 0))

        prefs.edit().putLong(key, now.epochSecond - 9 * 3600).commit()
        run(ScheduleMimic::class.java, input)
        assertTrue(prefs.getLong(key, 0) >= now.epochSecond)
        // The upload arrives asynchronously. Its body carries the 77 bpm sample inserted above,
        // and it is flagged as triggered by the scheduler.
        TestHost.waitUntil { api.uploads.isNotEmpty() }
        val upload = api.uploads.single()
        assertTrue(upload.type == "daily" && upload.triggeredByScheduler && upload.body.contains("\"hr\":77"))
    }

    @Test
    fun stepsComeFromTheStepCounterAsIncreases() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        val updates = TestHost.subscribe(manager, DataTypes.STEPS)
        // Subscribing to STEPS enqueues this unique work.
        assertEquals(WorkInfo.State.ENQUEUED, unique("co.dalnorex.sensor.steps.update").single().state)
        // The periodic runs end before there is a counter: the test starts each run itself
        workManager.cancelUniqueWork("co.dalnorex.sensor.steps.update").result.get()

        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        // A run takes the counter's next reading, and its listener goes with it
        fun count(steps: Float) = run(StepWorker::class.java) {
            TestHost.waitUntil { sensors.listeners.isNotEmpty() }
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(steps)).build())
        }.also { assertTrue(sensors.listeners.isEmpty()) }

        // The first reading is only a baseline; the second gives 1,050 − 1,000 = 50 steps.
        count(1_000f)
        assertTrue(updates.isEmpty())
        count(1_050f)
        assertEquals(listOf(DataTypes.STEPS to listOf(50.0)), updates.map { it.first to it.second.samples.map { s -> s.value } })

        // After a reboot the counter starts again: the first reading is a new baseline
        count(10f)
        count(30f)
        // The reading of 10 after 1,050 became a new baseline, so 30 − 10 = 20 follows the earlier
        // 50.
        assertEquals(listOf(50.0, 20.0), updates.map { it.second.samples.single().value })
    }

    @Test
    fun subscribingNeedsAnUpdateHandlerAndHealthConnect() {
        TestHost.setUp()
        val manager = instance().first
        // The handler is checked before authentication. Without a handler, subscribe throws
        // NoUpdateHandlerDetected; with one, it throws NotAuthenticated, since this test never
        // connects Health Connect.
        assertThrows(NoUpdateHandlerDetected::class.java) { manager.subscribe(setOf(DataTypes.HEART_RATE)) }
        Terra.updateHandler = { _, _ -> }
        assertThrows(NotAuthenticated::class.java) { manager.subscribe(setOf(DataTypes.HEART_RATE)) }
    }
}
