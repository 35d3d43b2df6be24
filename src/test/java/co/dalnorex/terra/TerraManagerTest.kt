/*
 * Tests TerraManager against a fresh host and a local API replacement: each test first calls
 * TestHost.setUp, which resets static state and registers one developer, so it must run before
 * instance() or connect(). Those helpers wrap the asynchronous Terra callbacks in await, which
 * runs the main looper until the callback has delivered its value. The tests then check what
 * initialisation and connection leave behind in SharedPreferences, the user ids, the API's user
 * list, error mapping, the response handlers, and the static helpers for scopes and id endings.
 */
package co.dalnorex.terra

import co.dalnorex.terra.TestHost.API_KEY
import co.dalnorex.terra.TestHost.DEV_ID
import co.dalnorex.terra.TestHost.app
import co.dalnorex.terra.TestHost.await
import co.dalnorex.terra.TestHost.connect
import co.dalnorex.terra.TestHost.instance
import co.dalnorex.terra.TestHost.prefs
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraErrorResponse
import co.dalnorex.terra.backend.models.TerraWebhookResponse
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

/**
 * Robolectric supplies the Android classes, such as SharedPreferences and the main looper, that
 * the manager and TestHost use on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class TerraManagerTest {
    @Test
    fun instanceStoresTheIntervalsTheApiSends() {
        // Intervals are in minutes, in the order activity, daily, body, sleep, nutrition.
        TestHost.setUp(intervals = listOf(20, 60, 120, 240, 480))
        val (manager, error) = instance()
        assertNull(error)
        assertEquals(setOf(Permissions.ACTIVITY, Permissions.BODY, Permissions.DAILY, Permissions.SLEEP, Permissions.NUTRITION), manager.permissions)
        // Each stored timer is the interval in milliseconds. For example, 20 minutes times 60,000
        // gives 1,200,000 and 480 gives 28,800,000. The keys are read in the same order as the
        // intervals.
        assertEquals(listOf(1_200_000L, 3_600_000L, 7_200_000L, 14_400_000L, 28_800_000L),
            listOf("activity", "daily", "body", "sleep", "nutrition").map { prefs.getLong("co.dalnorex.$it.timer", 0) })
        assertEquals(DEV_ID, prefs.getString(DEVID, null))
    }

    @Test
    fun unknownDevIdGivesInvalidDevIdAndNoConnection() {
        val api = TestHost.setUp()
        // The API replacement answers an unregistered dev-id with "Invalid dev-id was provided",
        // which maps to InvalidDevId.
        val (manager, error) = instance(devId = "nobody")
        assertTrue(error is InvalidDevId)
        // The token is valid, but the manager never initialised, so the connection fails before
        // the token counts.
        val (success, connectionError) = connect(manager, Connections.FREESTYLE_LIBRE, api.issueToken(DEV_ID))
        assertFalse(success)
        assertTrue(connectionError is TerraClassNotInitiated)
    }

    @Test
    fun freeStyleLibreConnectionAuthenticatesAndEnablesTheSensor() {
        val api = TestHost.setUp()
        val manager = instance().first
        // "forged" was never issued, so the API replies 401 and the error is InvalidAuthToken.
        // Only the error's class is compared, and the !! fails the test if no error came back.
        assertEquals(false to InvalidAuthToken::class, connect(manager, Connections.FREESTYLE_LIBRE, "forged").let { it.first to it.second!!::class })
        // The API removes a token when it is used, so each connection needs a newly issued one.
        assertEquals(true to null, connect(manager, Connections.FREESTYLE_LIBRE, api.issueToken(DEV_ID)))
        val user = api.users.single()
        // The identifier is the device's ANDROID_ID from setUp followed by the resource ending
        // that resourceToIdEndings gives for this SDK.
        assertEquals(TestHost.DEVICE + "sfsl", user.identifier)
        assertEquals(user.userId, manager.getUserId(Connections.FREESTYLE_LIBRE))
        // Only the connected resource gets a user id.
        assertNull(manager.getUserId(Connections.HEALTH_CONNECT))
        assertTrue(prefs.getBoolean(TERRA_ENABLE_FSL_SDK, false))
        // The dev id is also kept in a separate preferences file whose name and key are both
        // TERRA_DEV_ID.
        assertEquals(DEV_ID, app.getSharedPreferences(TERRA_DEV_ID, 0).getString(TERRA_DEV_ID, null))
    }

    @Test
    fun knownUsersAreReconnectedOnInit() {
        val api = TestHost.setUp()
        connect(instance().first, Connections.FREESTYLE_LIBRE, api.issueToken(DEV_ID))
        // This wipes both local stores of the connection, the preferences and the static users
        // map. The next instance can then only find the user through initSDK, which lists the
        // users whose identifier starts with the device id.
        prefs.edit().clear().commit()
        TerraManager.users.clear()
        val manager = instance().first
        assertEquals(api.users.single().userId, manager.getUserId(Connections.FREESTYLE_LIBRE))
        assertTrue(prefs.getBoolean(TERRA_ENABLE_FSL_SDK, false))
    }

    @Test
    fun checkAuthFollowsTheConnectionUntilDisconnect() {
        val api = TestHost.setUp()
        val manager = instance().first
        // Before any connection, the API's check_auth replies 404, which must read as false.
        assertFalse(await { done -> manager.checkAuth(Connections.FREESTYLE_LIBRE, done) })
        connect(manager, Connections.FREESTYLE_LIBRE, api.issueToken(DEV_ID))
        assertTrue(await { done -> manager.checkAuth(Connections.FREESTYLE_LIBRE, done) })
        // disconnect deauthenticates with the API key and does not block, so the test waits until
        // the API has dropped the user.
        Terra.disconnect(manager.getUserId(Connections.FREESTYLE_LIBRE)!!, DEV_ID, API_KEY)
        TestHost.waitUntil { api.users.isEmpty() }
        assertFalse(await { done -> manager.checkAuth(Connections.FREESTYLE_LIBRE, done) })
    }

    @Test
    fun referenceIdIsTheOneGivenAtInit() {
        TestHost.setUp()
        // Terra.instance is called directly because TestHost.instance always passes a null
        // reference id.
        val manager = await { done -> Terra.instance(DEV_ID, "ref-42", app) { m, _ -> done(m) } }
        assertEquals("ref-42", manager.getReferenceId())
    }

    @Test
    fun serverMessagesMapToTheirErrors() {
        TestHost.setUp()
        val manager = instance().first
        // The errors are chosen by the server's message text, and any message that is not matched
        // gives UnexpectedError.
        assertTrue(manager.handleInitConnectionError("Invalid authentication token passed") is InvalidAuthToken)
        assertTrue(manager.handleInitConnectionError("Current user limit has been reached") is UserLimitExceeded)
        assertTrue(manager.handleInitConnectionError("Invalid dev-id was provided") is InvalidDevId)
        assertTrue(manager.handleInitConnectionError("Anything else") is UnexpectedError)
    }

    @Test
    fun noResponseMeansNoInternetAndReleasesTheLatch() {
        TestHost.setUp()
        val manager = instance().first
        // The latch holds one count per handler. Each handler must count down exactly once when
        // its response is null, or the count stays above 0.
        val latch = CountDownLatch(2)
        var errors = listOf<TerraError?>()
        FreeStyleLibreInitHandler({ _, e -> errors += e }, latch, manager, null, app)(null)
        HealthConnectInitHandler({ _, e -> errors += e }, latch, manager, "HEALTH_CONNECT", setOf(), app, java.util.Optional.empty())(null)
        assertEquals(0, latch.count)
        assertTrue(errors.all { it is NoInternet })
    }

    @Test
    fun handlersWrapWebhookReferencesAndFailures() {
        TestHost.setUp()
        val manager = instance().first
        // Each entry wraps a payload callback in one handler type, which yields a callback taking
        // success, a string and an error.
        val handlers = listOf<((Boolean, TerraDataPayload?, TerraError?) -> Unit) -> (Boolean, String?, TerraError?) -> Unit>(
            { ActivityCallbackHandler(true, it, manager, Connections.HEALTH_CONNECT) }, { BodyCallbackHandler(true, it, manager, Connections.HEALTH_CONNECT) },
            { DailyResponseHandler(true, it, manager, Connections.HEALTH_CONNECT) }, { NutritionResponseHandler(true, it, manager, Connections.HEALTH_CONNECT) },
            { SleepResponseHandler(true, it, manager, Connections.HEALTH_CONNECT) })
        for (handler in handlers) {
            var result: TerraDataPayload? = null
            // On success the string is wrapped as the webhook reference.
            handler { _, payload, _ -> result = payload }(true, "ref-1", null)
            assertEquals("ref-1", (result as TerraWebhookResponse).reference)
            // On failure the raw string is kept unchanged as the error payload.
            handler { _, payload, _ -> result = payload }(false, "{\"error\":1}", null)
            assertEquals("{\"error\":1}", (result as TerraErrorResponse).payload)
        }
    }

    @Test
    fun scopesAreReadBitByBit() {
        // Each set character of the scope string enables one permission, and the string "0" sets
        // none.
        assertEquals(setOf(Permissions.ACTIVITY, Permissions.DAILY), Permissions.fromScopes("101"))
        assertEquals(setOf(Permissions.MENSTRUATION_WRITE, Permissions.SLEEP), Permissions.fromScopes("1000000001000"))
        assertEquals(emptySet<Permissions>(), Permissions.fromScopes("0"))
    }

    @Test
    fun resourceIdEndings() {
        // Both spellings of google_fit give "gsdk", and the last resource gives an empty ending.
        assertEquals(listOf("sfsl", "hc", "gsdk", "gsdk", ""),
            listOf("freestylelibresdk", "health_connect", "google_fit", "googlefit", "samsung").map(TerraManager::resourceToIdEndings))
        // Package names map to the same endings as their resources, and the third package gives
        // "".
        assertEquals(listOf("gsdk", "hc", ""),
            listOf("com.google.android.apps.fitness", "com.google.android.apps.healthdata", "com.sec.android.app.shealth").map(TerraManager::uniqueIdEndings))
    }
}
