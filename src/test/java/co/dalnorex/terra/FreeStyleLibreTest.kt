/*
 * Tests FreeStyle Libre glucose reads under Robolectric. A Libre connection is opened through the
 * manager, and readGlucoseData starts the FSLSensor screen. A tag from ShadowNfcV, carrying a
 * synthetic sensor memory, is then handed to that screen. The consumer given to readGlucoseData
 * receives the parsed FSLSensorDetails, or null when the screen is dismissed or FreeStyle Libre
 * was never enabled. Reads wait on an AtomicReference seeded with the status "none", so either
 * null or a real result ends the wait.
 */
package co.dalnorex.terra

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import co.dalnorex.terra.TestHost.DEV_ID
import co.dalnorex.terra.TestHost.instance
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.fsl.SensorAsyncTask
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import nfc.ShadowNfcV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcV::class])
class FreeStyleLibreTest {
    /**
     * The same tag identifier is used for every synthetic sensor, and the first test pins the
     * serial number reported for it.
     */
    private val id = byteArrayOf(0x4F, 0x2A, 0x1C, 0x00, 0x00, 0xA0.toByte(), 0x07, 0xE0.toByte())

    /** A Libre's memory: state, the rings of raw glucose written oldest first from index next, and its age in minutes. */
    private fun memory(state: Int, next: Int, trend: List<Int>, history: List<Int>, age: Int) = ByteArray(344).also { m ->
        m[4] = state.toByte()
        // Byte 26 holds the trend ring's next slot and byte 27 the history ring's, which is twice
        // that. Only the low byte is stored, so next=5 puts the oldest history value in slot 10.
        m[26] = next.toByte()
        m[27] = (next * 2).toByte()
        // Writes a 16-bit raw value little-endian into slot index mod size of a ring of 6-byte
        // entries. For example, trend start 28 with next=5 and i=11 gives index 16, which is slot
        // 0 at byte 28. The list wraps, and its last entry lands just before slot next.
        fun put(start: Int, size: Int, index: Int, raw: Int) {
            val at = start + (index % size) * 6
            m[at] = raw.toByte(); m[at + 1] = (raw shr 8).toByte()
        }
        // The trend ring holds 16 entries over bytes 28 to 123 and the history ring 32 entries
        // over bytes 124 to 315. They never overlap, and both end before the age at 316.
        trend.forEachIndexed { i, raw -> put(28, 16, next + i, raw) }
        history.forEachIndexed { i, raw -> put(124, 32, next * 2 + i, raw) }
        // Age is little-endian at 316 and 317; a value such as 20_000 needs both bytes.
        m[316] = age.toByte(); m[317] = (age shr 8).toByte()
    }

    /** A manager of an activity (or the application) with FreeStyle Libre connected, and the FSLSensor screen readGlucoseData opened. */
    private fun openSensorScreen(startIntent: String? = null, fromApplication: Boolean = false): Pair<ActivityController<FSLSensor>, AtomicReference<FSLSensorDetails?>> {
        val api = TestHost.setUp()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // With fromApplication the application context starts the screen instead of a created
        // activity, so the started intent must carry FLAG_ACTIVITY_NEW_TASK.
        val app: ContextWrapper = if (fromApplication) TestHost.app else Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val manager = instance(app).first
        TestHost.await<Boolean> { done -> manager.initConnection(Connections.FREESTYLE_LIBRE, api.issueToken(DEV_ID), app, startIntent = startIntent) { s, _ -> done(s) } }
        // The "none" sentinel separates a consumer that has not been called yet from the null that
        // dismissal delivers.
        val result = AtomicReference<FSLSensorDetails?>(FSLSensorDetails("none", "none"))
        manager.readGlucoseData { result.set(it) }
        // readGlucoseData must have started FSLSensor from this context. The controller is built
        // from that intent but not created, so each caller decides when to set it up.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FSLSensor::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FSLSensor::class.java, intent) to result
    }

    /**
     * Sets the screen up, dispatches a tag backed by the given memory to the activity's NFC
     * adapter, and waits for the consumer. After a read the screen must already be finishing
     * itself.
     */
    private fun readSensor(memory: ByteArray): FSLSensorDetails {
        val (controller, result) = openSensorScreen()
        val sensor = controller.setup().get()
        shadowOf(NfcAdapter.getDefaultAdapter(sensor)).dispatchTagDiscovered(ShadowNfcV.sensor(id, memory))
        TestHost.waitUntil { result.get()?.status != "none" }
        assertTrue(sensor.isFinishing)
        return result.get()!!
    }

    @Test
    fun aDiscoveredSensorGivesItsGlucoseAndState() {
        // Trend raws run from 1_700 to 1_955 in steps of 17. With next=5, the last element written
        // is the newest.
        val trend = (0 until 16).map { 1_700 + it * 17 }
        val details = readSensor(memory(3, 5, trend, List(32) { 850 }, 1_000))
        assertEquals("success" to "READY", details.status to details.sensor_state)
        assertEquals("0M000071A9W", details.serial_number)
        // 48 samples is 16 trend plus 32 history. Sorted by time, the first is a history 850 and
        // the last the newest trend 1_955. The expected values fit raw divided by 8.5: 850 gives
        // 100 and 1_955 gives 230.
        val samples = details.data.detailed_blood_glucose_samples!!.sortedBy { it.timestamp }
        assertEquals(48, samples.size)
        assertEquals(100.0, samples.first().glucoseValue, 1e-9)
        assertEquals(230.0, samples.last().glucoseValue, 1e-9)

        // State 4 is reported as EXPIRED. A memory of all 1_275 gives a last reading of 150, which
        // is again raw divided by 8.5.
        val other = readSensor(memory(4, 0, List(16) { 1_275 }, List(32) { 1_275 }, 20_000))
        assertEquals("EXPIRED", other.sensor_state)
        assertEquals(150.0, other.last_reading!!, 1e-9)
    }

    @Test
    fun samplesBeforeTheSensorStartedAreLeftOut() {
        // With an age of 40 minutes, all 16 trend entries are kept but only 3 of the 32 history
        // entries; the rest predate the sensor start.
        val details = readSensor(memory(2, 0, List(16) { 1_700 }, List(32) { 850 }, 40))
        assertEquals("WARMING_UP", details.sensor_state)
        assertEquals(16 + 3, details.data.detailed_blood_glucose_samples!!.size)
    }

    @Test
    fun anIntentStartedReadOpensTheFollowUpScreen() {
        // startIntent names the class to open after a read. The screen here is built from a fresh
        // ACTION_TECH_DISCOVERED intent carrying the tag, not from openSensorScreen's controller,
        // and the result must still reach the readGlucoseData consumer.
        val result = openSensorScreen(startIntent = AppCompatActivity::class.java.name).second
        val tag = ShadowNfcV.sensor(id, memory(3, 0, List(16) { 1_700 }, List(32) { 1_700 }, 600))
        val sensor = Robolectric.buildActivity(FSLSensor::class.java, Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup().get()
        TestHost.waitUntil { result.get()?.status != "none" }
        assertEquals(200.0, result.get()!!.last_reading!!, 1e-9)
        assertEquals(AppCompatActivity::class.java.name, shadowOf(sensor).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSensorThatAnswersNothingIsAnErrorReading() {
        TestHost.setUp()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // This mock NFC-V tag is not made through ShadowNfcV.sensor, so no sensor memory stands
        // behind it. SensorAsyncTask must still call back, with status "error".
        val silent = Tag.createMockTag(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 0L)
        val details = TestHost.await<FSLSensorDetails> { done -> SensorAsyncTask(DEV_ID, activity).readData(silent, done) }
        assertEquals("error", details.status)
    }

    @Test
    fun dismissingGivesNullAndCloses() {
        val (controller, result) = openSensorScreen(fromApplication = true)
        // An application context can only start an activity in a task of its own, so the screen's
        // intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(controller.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val sensor = controller.setup().get()
        // The dismiss button hands null to the consumer and closes the screen without any tag
        // being read.
        sensor.findViewById<Button>(R.id.dismiss_fsl)!!.performClick()
        assertNull(result.get())
        assertTrue(sensor.isFinishing)
    }

    @Test
    fun theScreenOpenedBeforeFreeStyleLibreIsEnabledClosesWithoutReading() {
        TestHost.setUp()
        // instance() is called without a context and no Libre connection exists. The consumer is
        // registered straight through setDataConsumer.
        instance()
        val results = mutableListOf<FSLSensorDetails?>()
        FSLSensor.setDataConsumer { results += it }
        val tag = ShadowNfcV.sensor(id, memory(3, 0, List(16) { 1_700 }, List(32) { 1_700 }, 600))
        // The screen is only created, yet it already finishes. Scanning stays off, and the
        // consumer receives exactly one null.
        val sensor = Robolectric.buildActivity(FSLSensor::class.java, Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create().get()
        assertTrue(sensor.isFinishing)
        assertFalse(TerraManager.sensorScanning.get())
        assertEquals(listOf(null), results)
    }

    @Test
    fun readingBeforeFreeStyleLibreIsEnabledGivesNullAtOnce() {
        TestHost.setUp()
        val app = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val result = AtomicReference<FSLSensorDetails?>(FSLSensorDetails("none", "none"))
        // Without a Libre connection, readGlucoseData calls back null synchronously and starts no
        // screen, which is why the assertions need no wait.
        instance(app).first.readGlucoseData { result.set(it) }
        assertNull(result.get())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
