/*
 * Tests Health Connect reads end to end on Robolectric. TestHost inserts records into a test
 * Health Connect store and grants permissions, and a fake API records users, permissions and
 * uploads. With toWebhook false, a manager getter calls back with the normalized Terra payload;
 * with true, it returns a reference while the JSON goes to the API as an upload. Later tests build
 * HealthConnect directly and parse its JSON with Gson. These check per-day splitting, permission
 * filtering and field mapping before normalization. Connection errors, permission requests, update
 * subscriptions and the code converters are covered too.
 */
package co.dalnorex.terra

import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import co.dalnorex.terra.TestHost.DEV_ID
import co.dalnorex.terra.TestHost.app
import co.dalnorex.terra.TestHost.await
import co.dalnorex.terra.TestHost.connect
import co.dalnorex.terra.TestHost.grant
import co.dalnorex.terra.TestHost.insert
import co.dalnorex.terra.TestHost.instance
import co.dalnorex.terra.TestHost.metadata
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.backend.models.TerraWebhookResponse
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.getters.Activity
import co.dalnorex.terra.healthconnect.getters.Nutrition
import co.dalnorex.terra.healthconnect.getters.Sleep
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.NutritionData
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * These are two consecutive UTC midnights. Most getters here span day1 through day2 and return
     * one entry per day.
     */
    private val day1 = Instant.parse("2026-12-01T00:00:00Z")
    private val day2 = Instant.parse("2026-12-02T00:00:00Z")
    /**
     * Hours may be fractional or exceed 24. at(day1, 7.1) is 25_560 s after day1, and at(day1,
     * 30.0) is 06:00 on day2.
     */
    private fun at(day: Instant, hours: Double) = day.plusSeconds((hours * 3600).toLong())

    /** Two days of records: heart rate, steps, a run with a route and speeds, a night's sleep, weight and body fat, a meal and water. */
    private fun putRecords() = insert(
        HeartRateRecord(at(day1, 7.1), null, at(day1, 7.2), null, listOf(HeartRateRecord.Sample(at(day1, 7.1), 120), HeartRateRecord.Sample(at(day1, 7.15), 150)), metadata),
        HeartRateRecord(at(day2, 9.0), null, at(day2, 9.1), null, listOf(HeartRateRecord.Sample(at(day2, 9.0), 70)), metadata),
        StepsRecord(at(day1, 9.0), null, at(day1, 10.0), null, 5_000, metadata), StepsRecord(at(day2, 9.0), null, at(day2, 10.0), null, 6_000, metadata),
        ExerciseSessionRecord(at(day1, 7.0), null, at(day1, 8.0), null, metadata, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute(listOf(
            ExerciseRoute.Location(at(day1, 7.0), 51.5, -0.12, altitude = Length.meters(20.0)), ExerciseRoute.Location(at(day1, 7.5), 51.51, -0.13, altitude = Length.meters(35.0))))),
        DistanceRecord(at(day1, 7.0), null, at(day1, 8.0), null, Length.meters(3_200.0), metadata),
        SpeedRecord(at(day1, 7.0), null, at(day1, 8.0), null, listOf(SpeedRecord.Sample(at(day1, 7.2), Velocity.metersPerSecond(2.0)), SpeedRecord.Sample(at(day1, 7.4), Velocity.metersPerSecond(4.0))), metadata),
        SleepSessionRecord(at(day1, 22.0), null, at(day1, 30.0), null, metadata, stages = listOf(SleepSessionRecord.Stage(at(day1, 22.0), at(day1, 26.0), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(day1, 26.0), at(day1, 28.0), SleepSessionRecord.STAGE_TYPE_DEEP), SleepSessionRecord.Stage(at(day1, 28.0), at(day1, 30.0), SleepSessionRecord.STAGE_TYPE_REM))),
        WeightRecord(at(day1, 7.0), null, Mass.kilograms(72.5), metadata), BodyFatRecord(at(day1, 7.0), null, Percentage(18.0), metadata),
        NutritionRecord(at(day1, 12.0), null, at(day1, 12.5), null, metadata, name = "Lunch", mealType = 2, energy = Energy.kilocalories(650.0), protein = Mass.grams(30.0)),
        HydrationRecord(at(day1, 13.0), null, at(day1, 13.1), null, Volume.liters(0.5), metadata)
    )

    /**
     * Calls a getter with day1, day2 and toWebhook, waits for its payload, and casts it to P. The
     * cast is unchecked, so a payload of another class fails only where the caller first uses it
     * as P.
     */
    private fun <P : TerraDataPayload> fetch(toWebhook: Boolean, get: (Date, Date, Boolean, (Boolean, TerraDataPayload?, TerraError?) -> Unit) -> Unit): P {
        @Suppress("UNCHECKED_CAST")
        return await<TerraDataPayload?> { done -> get(Date.from(day1), Date.from(day2), toWebhook) { _, payload, _ -> done(payload) } } as P
    }

    private val hc = Connections.HEALTH_CONNECT

    @Test
    fun dailyIsNormalizedDayByDay() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        putRecords()
        // Steps and heart rate are split per day. Day1's samples of 120 and 150 give min 120 and
        // max 150, while day2 has only 70.
        val days = fetch<TerraDailyDataPayload>(false) { s, e, w, c -> manager.getDaily(hc, s, e, w, c) }.data!!
        assertEquals(listOf(5_000.0, 6_000.0), days.map { it.distance_data!!.steps })
        assertEquals(listOf(120.0, 70.0), days.map { it.heart_rate_data!!.summary!!.min_hr })
        assertEquals(listOf(150.0, 70.0), days.map { it.heart_rate_data!!.summary!!.max_hr })
        // Each day's start_time is the ISO string of that day's midnight Instant.
        assertEquals(listOf(day1.toString(), day2.toString()), days.map { it.metadata!!.start_time })
    }

    @Test
    fun activityIsNormalizedFromTheSession() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        putRecords()
        // getActivity takes epoch seconds, unlike the Date-based getters, hence the division by
        // 1000.
        val run = fetch<TerraActivityDataPayload>(false) { s, e, w, c -> manager.getActivity(hc, s.time / 1000, e.time / 1000, w, c) }.data!!.single()
        assertEquals("running", run.metadata!!.name)
        assertEquals(3_200.0, run.distance_data!!.summary!!.distance_meters)
        // The start position is the route's first location, and the elevation samples come from
        // both route points.
        assertEquals(listOf(51.5, -0.12), run.position_data!!.start_pos_lat_lng_deg)
        assertEquals(setOf(20.0, 35.0), run.distance_data!!.detailed!!.elevation_samples!!.map { it.elev_meters }.toSet())
        // Heart rate samples at 7.1 and 7.15 h fall inside the 7.0 to 8.0 session, giving max 150.
        // Active time is the session's hour, 3_600 s. Average speed 3.0 is the mean of the 2.0 and
        // 4.0 samples, and max is 4.0.
        assertEquals(150.0, run.heart_rate_data!!.summary!!.max_hr)
        assertEquals(3_600.0, run.active_durations_data!!.activity_seconds)
        assertEquals(3.0 to 4.0, run.movement_data!!.avg_speed_meters_per_second to run.movement_data!!.max_speed_meters_per_second)
    }

    @Test
    fun bodyIsNormalizedFromTheMeasurements() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        putRecords()
        val days = fetch<TerraBodyDataPayload>(false) { s, e, w, c -> manager.getBody(hc, s, e, w, c) }.data!!
        // Weight and body fat taken at the same instant come back as one measurement on day1. Day2
        // is still present, with an empty list.
        val measured = days.first().measurements_data!!.measurements!!.single()
        assertEquals(72.5, measured.weight_kg)
        assertEquals(18.0, measured.bodyfat_percentage)
        assertTrue(days.last().measurements_data!!.measurements!!.isEmpty())
    }

    @Test
    fun sleepIsNormalizedFromTheStages() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        putRecords()
        // The session runs from 22:00 on day1 to 06:00 on day2 yet comes back as a single night.
        val night = fetch<TerraSleepDataPayload>(false) { s, e, w, c -> manager.getSleep(hc, s, e, w, c) }.data!!.single()
        val asleep = night.sleep_durations_data!!.asleep!!
        // Light sleep is 22 to 26 h, or 14_400 s; deep is 26 to 28 h and REM is 28 to 30 h, 7_200
        // s each. Asleep is their sum, 28_800 s.
        assertEquals(listOf(14_400.0, 7_200.0, 7_200.0, 28_800.0), listOf(asleep.duration_light_sleep_state_seconds,
            asleep.duration_deep_sleep_state_seconds, asleep.duration_REM_sleep_state_seconds, asleep.duration_asleep_state_seconds))
    }

    @Test
    fun nutritionIsNormalizedFromMealsAndWater() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        putRecords()
        val day = fetch<TerraNutritionDataPayload>(false) { s, e, w, c -> manager.getNutrition(hc, s, e, w, c) }.data!!.first()
        val meal = day.meals!!.single()
        assertEquals("Lunch" to 2, meal.name to meal.type)
        assertEquals(650.0 to 30.0, meal.macros!!.calories to meal.macros!!.protein_g)
        // The 0.5 litre hydration record shows up as 500.0 in the day's summary.
        assertEquals(500.0, day.summary!!.water!!, 1e-9)
    }

    @Test
    fun toWebhookGivesReferencesWhileTheApiReceivesTheJson() {
        val api = TestHost.setUp()
        val manager = TestHost.healthConnectManager(api)
        putRecords()
        // Each upload type name is keyed to its getter, so every getter goes through the same
        // webhook checks.
        val getters = mapOf<String, (Date, Date, Boolean, (Boolean, TerraDataPayload?, TerraError?) -> Unit) -> Unit>(
            "activity" to { s, e, w, c -> manager.getActivity(hc, s, e, w, c) }, "body" to { s, e, w, c -> manager.getBody(hc, s, e, w, c) },
            "daily" to { s, e, w, c -> manager.getDaily(hc, s, e, w, c) }, "sleep" to { s, e, w, c -> manager.getSleep(hc, s, e, w, c) },
            "nutrition" to { s, e, w, c -> manager.getNutrition(hc, s, e, w, c) })
        for ((type, get) in getters) {
            // With toWebhook true only a reference comes back. The upload arrives asynchronously,
            // so the test waits for it before looking it up by referenceId.
            val reference = fetch<TerraWebhookResponse>(true, get).reference!!
            TestHost.waitUntil { api.uploads.any { it.referenceId == reference } }
            val upload = api.uploads.single { it.referenceId == reference }
            assertEquals(type to api.users.single().userId, upload.type to upload.userId)
        }
        assertTrue(api.uploads.single { it.type == "body" }.body.contains("72.5"))
        // The uploaded JSON carries the meal under "title", while the payload returned without the
        // webhook exposes it as name.
        assertTrue(api.uploads.single { it.type == "nutrition" }.body.contains("\"title\":\"Lunch\""))
        // getAthlete reports false for Health Connect.
        assertFalse(await { done -> manager.getAthlete(hc, done) })
    }

    @Test
    fun theConnectionServesReadsFromItsCompletionOn() {
        val api = TestHost.setUp()
        grant(TestHost.HEALTH_CONNECT_PERMISSIONS)
        val manager = instance().first
        // Permissions are granted beforehand, and getDaily is issued from inside initConnection's
        // completion. A null error shows that reads work from that callback on.
        val error = await<TerraError?> { done ->
            manager.initConnection(hc, api.issueToken(DEV_ID), app) { _, _ -> manager.getDaily(hc, Date.from(day1), Date.from(day2)) { _, _, e -> done(e) } }
        }
        assertNull(error)
    }

    @Test
    fun aRangeWithoutRecordsGivesEmptyDays() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        val days = fetch<TerraDailyDataPayload>(false) { s, e, w, c -> manager.getDaily(hc, s, e, w, c) }.data!!
        assertEquals(2, days.size)
        assertTrue(days.all { it.heart_rate_data!!.detailed!!.hr_samples!!.isEmpty() && it.distance_data!!.steps == 0.0 })
    }

    @Test
    fun gettersNeedAHealthConnectSource() {
        val api = TestHost.setUp()
        val manager = instance().first
        // Before any connection, getters fail with Unauthorised. Once Health Connect is connected,
        // asking for sleep from FREESTYLE_LIBRE gives UnSupportedResource instead.
        val notConnected = await<TerraError?> { done -> manager.getDaily(hc, Date.from(day1), Date.from(day2)) { _, _, e -> done(e) } }
        assertTrue(notConnected is Unauthorised)
        connect(manager, Connections.HEALTH_CONNECT, api.issueToken(DEV_ID))
        val unsupported = await<TerraError?> { done -> manager.getSleep(Connections.FREESTYLE_LIBRE, Date.from(day1), Date.from(day2)) { _, _, e -> done(e) } }
        assertTrue(unsupported is UnSupportedResource)
    }

    @Test
    fun missingPermissionsAreAskedForThroughTheLauncher() {
        val api = TestHost.setUp()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val activity = controller.get()
        val manager = instance(activity).first
        val result = AtomicReference<Pair<Boolean, TerraError?>>()
        // No permissions are granted yet, so initConnection requests them through the activity and
        // its completion stays uncalled until they arrive.
        manager.initConnection(hc, api.issueToken(DEV_ID), activity) { success, error -> result.set(success to error) }
        TestHost.waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(TestHost.HEALTH_CONNECT_PERMISSIONS.toSet(), request.requestedPermissions.toSet())
        assertNull(result.get())
        // The test store grants the permissions, the activity receives the permission result, and
        // the activity is then started. Only after these steps does the completion report success
        // with no error.
        grant(request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        controller.start()
        TestHost.waitUntil { result.get() != null }
        assertEquals(true to null, result.get())
        // allGivenPermissions returns exactly the requested set. The API stores the same set under
        // customPermissions, with the first 26 characters of each string removed.
        assertEquals(request.requestedPermissions.toSet(), await { done -> manager.allGivenPermissions(done) })
        assertEquals(request.requestedPermissions.map { it.substring(26) }.toSet(),
            api.users.single().permissions!!.asJsonObject["customPermissions"].asJsonArray.map { it.asString }.toSet())
    }

    @Test
    fun heartRateAddedLaterReachesTheUpdateHandler() {
        val manager = TestHost.healthConnectManager(TestHost.setUp())
        val updates = TestHost.subscribe(manager, DataTypes.HEART_RATE)
        val now = Instant.now()
        // The steps record inserted alongside must not produce an update, hence single(). The
        // heart rate sample of 95 arrives as 95.0.
        insert(StepsRecord(now.minusSeconds(60), null, now, null, 40, metadata), HeartRateRecord(now.minusSeconds(60), null, now, null, listOf(HeartRateRecord.Sample(now.minusSeconds(60), 95)), metadata))
        TestHost.waitUntil { updates.isNotEmpty() }
        assertEquals(DataTypes.HEART_RATE, updates.single().first)
        assertEquals(listOf(95.0), updates.single().second.samples.map { it.value })
    }

    @Test
    fun withoutHealthConnectTheConnectionIsRefused() {
        // With Health Connect absent, availability reports false and the connection fails with
        // HealthConnectUnavailable.
        val api = TestHost.setUp(healthConnectPresent = false)
        assertFalse(Terra.isHealthConnectAvailable(app))
        val (success, error) = connect(instance().first, hc, api.issueToken(DEV_ID))
        assertFalse(success)
        assertTrue(error is HealthConnectUnavailable)
    }

    @Test
    fun openHealthConnectStartsItsSettings() {
        TestHost.setUp()
        assertTrue(Terra.isHealthConnectAvailable(app))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // From an activity, the settings action is started as it is.
        Terra.openHealthConnect(activity)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // From the application, as the instance documentation allows, it takes a task of its own
        Terra.openHealthConnect(app)
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** A getter's own JSON, as Health Connect's records give it before the API normalizes it. */
    private fun <T> raw(type: Class<Array<T>>, get: HealthConnect.((Boolean, String?, TerraError?) -> Unit) -> Unit): Array<T> {
        // Builds HealthConnect directly from the application and DEV_ID, with the other arguments
        // empty or null, bypassing the manager. It therefore reads only what the test has granted.
        // The getter's JSON string is awaited and parsed by Gson into an array of the given type.
        val healthConnect = HealthConnect(app, DEV_ID, emptyList(), null, null, null) { _, _ -> }
        val json = await<String?> { done -> healthConnect.get { _, data, _ -> done(data) } }
        return Gson().fromJson(json, type)
    }

    /**
     * Raw daily JSON from start to end, with both trailing flags false, decoded as DailyData
     * entries.
     */
    private fun rawDaily(start: Instant, end: Instant) =
        raw(Array<DailyData>::class.java) { getDaily(hc, Date.from(start), Date.from(end), false, false, it) }

    @Test
    fun daysAreHalfOpenAndReadOnlyWhatIsPermitted() {
        TestHost.setUp()
        // The only sample sits exactly at day2. Before the grant every day's hr list is empty.
        // Afterwards the sample appears on day2 and not on day1, so each day is half-open, from
        // its midnight up to the next.
        insert(HeartRateRecord(day2, null, day2.plusSeconds(60), null, listOf(HeartRateRecord.Sample(day2, 64)), metadata))
        assertTrue(rawDaily(day1, day2).all { it.hr.isEmpty() })
        grant(listOf(HealthPermission.getReadPermission(HeartRateRecord::class)))
        assertEquals(listOf(0, 1), rawDaily(day1, day2).map { it.hr.size })
    }

    @Test
    fun eachDayHasItsOwnHrvAverageAndCadenceSteps() {
        TestHost.setUp()
        grant(TestHost.HEALTH_CONNECT_PERMISSIONS)
        // One HRV record per day gives each day its own avgHrv. The lone cadence sample of 120 on
        // day1 yields 120 steps there and 0 on day2.
        insert(HeartRateVariabilityRmssdRecord(at(day1, 8.0), null, 40.0, metadata), HeartRateVariabilityRmssdRecord(at(day2, 8.0), null, 60.0, metadata),
            StepsCadenceRecord(at(day1, 7.0), null, at(day1, 7.1), null, listOf(StepsCadenceRecord.Sample(at(day1, 7.0).plusSeconds(60), 120.0)), metadata))
        val days = rawDaily(day1, day2)
        assertEquals(listOf(40.0, 60.0), days.map { it.avgHrv })
        assertEquals(listOf(120L, 0L), days.map { it.steps })
    }

    @Test
    fun eachNutrientOfAMealAndADayIsReadFromItsOwnField() {
        TestHost.setUp()
        grant(TestHost.HEALTH_CONNECT_PERMISSIONS)
        insert(NutritionRecord(at(day1, 8.0), null, at(day1, 8.5), null, metadata, caffeine = Mass.grams(0.1), cholesterol = Mass.grams(0.2),
            biotin = Mass.grams(0.3), folicAcid = Mass.grams(0.4)))
        // With start and end on the same day, a single day comes back.
        val day = raw(Array<NutritionData>::class.java) { getNutrition(hc, Date.from(day1), Date.from(day1), false, false, it) }.single()
        val meal = day.meals.single()
        // caffeine, cholesterol, biotin and folic acid, in grams as the records give them
        assertEquals(listOf(0.1, 0.2, 0.3, 0.4), listOf(meal.caffeineInMilligrams, meal.cholesterolInMilligrams, meal.biotinInMicrograms, meal.folicAcid))
        assertEquals(listOf(0.1, 0.2, 0.3, 0.4), listOf(day.caffeineInMilligram, day.cholesterolInMilligram, day.biotinInMilligram, day.folicAcidInMilligram))
    }

    @Test
    fun cadenceEstimatesStepsOnceAcrossOverlappingRecords() {
        TestHost.setUp()
        grant(TestHost.HEALTH_CONNECT_PERMISSIONS)
        // The walk runs from 7.0 to 8.0 h. The first cadence record spans 7.0 to 7.1 h with
        // samples at 30 s and 60 s. The second starts 45 s in, inside the first, yet the walk must
        // report one estimate of 110 steps.
        insert(
            ExerciseSessionRecord(at(day1, 7.0), null, at(day1, 8.0), null, metadata, ExerciseSessionRecord.EXERCISE_TYPE_WALKING, exerciseRoute = null),
            StepsCadenceRecord(at(day1, 7.0), null, at(day1, 7.1), null, listOf(StepsCadenceRecord.Sample(at(day1, 7.0).plusSeconds(30), 120.0),
                StepsCadenceRecord.Sample(at(day1, 7.0).plusSeconds(60), 100.0)), metadata),
            StepsCadenceRecord(at(day1, 7.0).plusSeconds(45), null, at(day1, 7.2), null, listOf(StepsCadenceRecord.Sample(at(day1, 7.1), 90.0)), metadata)
        )
        val walk = raw(Array<ActivityData>::class.java) { getActivity(hc, Date.from(day1), Date.from(day1), false, false, it) }.single()
        assertEquals(110L, walk.steps)
        assertEquals("walking", walk.activityType)
    }

    @Test
    fun convertersNameTheCodesAndFallBack() {
        // Unlisted codes fall back: activity 0 and 999 give workout, sleep 42 gives unknown, and
        // meal 9 gives unknown.
        assertEquals(listOf("running", "yoga", "workout", "workout"), listOf(56, 83, 0, 999).map(Activity::activityTypeConverter))
        assertEquals(listOf("awake", "light", "deep", "rem", "unknown"), listOf(1, 4, 5, 6, 42).map(Sleep::sleepStageConverter))
        assertEquals(listOf("breakfast", "snack", "unknown"), listOf(1, 4, 9).map(Nutrition::mealTypeConverter))
    }
}
