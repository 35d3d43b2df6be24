/*
 * Tests the backend client against TestHost's fake API and against a bare local HTTP server.
 * Authentication and removal are checked through the users the API holds. An empty-bodied reply
 * must give null, with no crash and no leftover thread. Steps uploaded through Health Connect are
 * read back by a TerraClient built from the manager's user id, first returned directly and then
 * sent as a webhook delivery.
 */
package co.dalnorex.terra

import androidx.health.connect.client.records.StepsRecord
import co.dalnorex.terra.TestHost.API_KEY
import co.dalnorex.terra.TestHost.DEV_ID
import co.dalnorex.terra.TestHost.await
import co.dalnorex.terra.backend.TerraClient
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraAthleteDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TerraClientTest {
    private val day1 = Instant.parse("2026-12-01T00:00:00Z")
    private val day3 = Instant.parse("2026-12-03T00:00:00Z")

    @Test
    fun authenticatesAndRemovesUsers() {
        val api = TestHost.setUp()
        // A good key yields status success, and the API registers the user under OURA.
        val user = await<AuthenticateUser?> { done -> TerraClient.authenticateUser(Resource.OURA, API_KEY, DEV_ID, done) }!!
        assertEquals("success" to "OURA", user.status to api.users.single { it.userId == user.user_id }.resource)
        // A wrong key still yields an object, but with status error and no user id.
        val refused = await<AuthenticateUser?> { done -> TerraClient.authenticateUser(Resource.OURA, "wrong-key", DEV_ID, done) }!!
        assertEquals("error" to null, refused.status to refused.user_id)
        // deauthenticateUser takes no callback, so the test polls until the API's user list is
        // empty.
        TerraClient.deauthenticateUser(user.user_id!!, DEV_ID, API_KEY)
        TestHost.waitUntil { api.users.isEmpty() }
    }

    @Test
    fun anAnswerWithoutABodyGivesNullWithoutACrashOrAThreadLeft() {
        // Port 0 binds any free port. Every request gets a 204 with length -1, which HttpServer
        // sends with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler catches exceptions thrown on background threads, and the thread
        // snapshot lets new non-daemon threads be found. Both the handler and the server are
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val threads = Thread.getAllStackTraces().keys
        try {
            // Two requests are made, and each must call back null.
            repeat(2) {
                val request = HTTPRequestClient.Builder().setUrl("http://127.0.0.1:${server.address.port}/").withInput(AuthenticateUser::class.java).build()
                assertNull(await<Any?> { done -> request.getResponseFromRequest(done) })
            }
            assertEquals(emptyList<Throwable>(), crashes.toList())
            assertEquals(emptyList<Thread>(), (Thread.getAllStackTraces().keys - threads).filter { !it.isDaemon })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            server.stop(0)
        }
    }

    @Test
    fun readsWhatTheApiHoldsForTheUser() {
        val api = TestHost.setUp()
        val manager = TestHost.healthConnectManager(api)
        TestHost.insert(StepsRecord(day1.plusSeconds(3600), null, day1.plusSeconds(7200), null, 4_321, TestHost.metadata))
        // Omitting toWebhook returns only a reference. Waiting for the matching upload ensures the
        // API holds the steps before the client reads them.
        val reference = await<TerraDataPayload?> { done -> manager.getDaily(Connections.HEALTH_CONNECT, Date.from(day1), Date.from(day1)) { _, p, _ -> done(p) } }!!.reference
        TestHost.waitUntil { api.uploads.any { it.referenceId == reference } }

        val client = TerraClient(manager.getUserId(Connections.HEALTH_CONNECT)!!, API_KEY, DEV_ID)
        // With toWebhook false the data comes back directly: one day, holding the uploaded 4_321
        // steps.
        val daily = await<TerraDailyDataPayload?> { done -> client.getDaily(Date.from(day1), Date.from(day3), false, done) }!!
        assertEquals(listOf(4_321.0), daily.data!!.map { it.distance_data!!.steps })
        // getSleep takes epoch seconds. No sleep was uploaded, so the list is empty.
        assertEquals(emptyList<Any>(), await<TerraSleepDataPayload?> { done -> client.getSleep(day1.epochSecond, day3.epochSecond, false, done) }!!.data)
        assertEquals(api.users.single().userId, await<TerraAthleteDataPayload?> { done -> client.getAthlete(false, done) }!!.user!!.user_id)

        // Omitting toWebhook here returns null data, and exactly one daily delivery is recorded,
        // since the earlier calls passing false added none.
        val sent = await<TerraDailyDataPayload?> { done -> client.getDaily(Date.from(day1), Date.from(day3), callback = done) }!!
        assertNull(sent.data)
        assertEquals(listOf(api.users.single().userId to "daily"), api.webhookDeliveries.toList())
    }
}
