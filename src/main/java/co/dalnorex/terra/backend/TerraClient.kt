/*
 * Wraps a remote health-data REST API: the companion authenticates and deauthenticates users, and
 * each instance method fetches one resource for the user over a time window. Each Date-based
 * getter converts its dates to epoch seconds and delegates to its Long overload. That overload
 * calls getRequest with a path string, which both forms the URL and selects the payload class the
 * HTTPRequestClient parses into. Each getter's callback, like authenticateUser's, casts the
 * response with as?, so a response of any other type arrives as null. The constructor values are
 * reused unchanged for every data request.
 */
package co.dalnorex.terra.backend

import android.util.Log

import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraAthleteDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraMenstruationDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

/**
 * userId is sent as a query parameter on every data request, while devId and xAPIKey are sent as
 * the dev-id and x-api-key headers.
 */
class TerraClient(private val userId: String, private val xAPIKey: String, private val devId: String) {

    companion object {
        const val TAG = "TerraClient"

        /**
         * Needs no TerraClient instance. It POSTs with resource.resource as the query value and
         * hands completion an AuthenticateUser, or null when the parsed response is missing or of
         * another type.
         */
        fun authenticateUser(
            resource: Resource,
            xAPIKey: String,
            devId: String,
            completion: (AuthenticateUser?) -> Unit
        ) {
            val client: HTTPRequestClient = HTTPRequestClient.Builder()
                .setHeaders(
                    mapOf(
                        "dev-id" to devId,
                        "x-api-key" to xAPIKey
                    )
                )
                .method("POST")
                .setUrl("https://api.dalnorex.co/v2/auth/authenticateUser?resource=${resource.resource}")
                .withInput(AuthenticateUser::class.java)
                .build()

            client.getResponseFromRequest { response: Any? ->
                completion(response as? AuthenticateUser)
            }
        }

        /**
         * Parameter order here is userId, devId, xAPIKey, unlike authenticateUser's xAPIKey,
         * devId, so passing them positionally in the wrong order swaps the header values.
         * executeRequest takes no callback, so the caller learns nothing of the outcome.
         */
        fun deauthenticateUser(userId: String, devId: String, xAPIKey: String) {
            val client: HTTPRequestClient = HTTPRequestClient.Builder()
                .setHeaders(mapOf("dev-id" to devId, "x-api-key" to xAPIKey))
                .method("DELETE")
                .setUrl("https://api.dalnorex.co/v2/auth/deauthenticateUser?user_id=${userId}")
                .build()
            client.executeRequest()
        }
    }

    /**
     * toInstant().epochSecond drops milliseconds, so a Date at 1_700_000_000_999 ms becomes
     * 1_700_000_000.
     */
    fun getActivity(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraActivityDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getActivity(startEpoch, endEpoch, toWebhook, callback)
    }

    /**
     * The path "activity" must match a case in getRequest's when, or no payload class is set and
     * the cast below cannot produce a TerraActivityDataPayload.
     */
    fun getActivity(startEpoch: Long, endEpoch: Long, toWebhook: Boolean = true, callback: (TerraActivityDataPayload?) -> Unit) {
        getRequest(startEpoch, endEpoch, toWebhook, "activity") { response: Any? ->
            callback(response as? TerraActivityDataPayload)
        }
    }

    /**
     * Named arguments skip startEpoch and endEpoch, so getRequest's default window is still
     * written into the URL.
     */
    fun getAthlete(toWebhook: Boolean = true, callback: (TerraAthleteDataPayload?) -> Unit) {
        getRequest(toWebhook = toWebhook, path = "athlete") { response: Any? ->
            callback(response as? TerraAthleteDataPayload)
        }
    }

    /**
     * Same conversion as getActivity, with whole seconds kept.
     */
    fun getBody(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraBodyDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getBody(startEpoch, endEpoch, toWebhook, callback)
    }


    /**
     * Routes through the "body" case of getRequest.
     */
    fun getBody(
        startEpoch: Long,
        endEpoch: Long,
        toWebhook: Boolean = true,
        callback: (TerraBodyDataPayload?) -> Unit
    ) {
        getRequest(startEpoch, endEpoch, toWebhook, "body") { response: Any? ->
            callback(response as? TerraBodyDataPayload)
        }
    }

    /**
     * Same conversion as getActivity, with whole seconds kept.
     */
    fun getDaily(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraDailyDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getDaily(startEpoch, endEpoch, toWebhook, callback)
    }

    fun getDaily(
        startEpoch: Long,
        endEpoch: Long,
        toWebhook: Boolean = true,
        callback: (TerraDailyDataPayload?) -> Unit
    ) {
        // The path "daily" selects TerraDailyDataPayload in getRequest.
        getRequest(startEpoch, endEpoch, toWebhook, "daily") { response: Any? ->
            callback(response as? TerraDailyDataPayload)
        }
    }

    fun getMenstruation(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraMenstruationDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getMenstruation(startEpoch, endEpoch, toWebhook, callback)
    }

    fun getMenstruation(
        startEpoch: Long,
        endEpoch: Long,
        toWebhook: Boolean = true,
        callback: (TerraMenstruationDataPayload?) -> Unit
    ) {
        // The path "menstruation" selects TerraMenstruationDataPayload in getRequest.
        getRequest(startEpoch, endEpoch, toWebhook, "menstruation") { response: Any? ->
            callback(response as? TerraMenstruationDataPayload)
        }
    }

    fun getNutrition(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraNutritionDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getNutrition(startEpoch, endEpoch, toWebhook, callback)
    }

    fun getNutrition(
        startEpoch: Long,
        endEpoch: Long,
        toWebhook: Boolean = true,
        callback: (TerraNutritionDataPayload?) -> Unit
    ) {
        // The path "nutrition" selects TerraNutritionDataPayload in getRequest.
        getRequest(startEpoch, endEpoch, toWebhook, "nutrition") { response: Any? ->
            callback(response as? TerraNutritionDataPayload)
        }
    }

    fun getSleep(startDate: Date, endDate: Date, toWebhook: Boolean = true, callback: (TerraSleepDataPayload?) -> Unit) {
        val startEpoch = startDate.toInstant().epochSecond
        val endEpoch = endDate.toInstant().epochSecond
        getSleep(startEpoch, endEpoch, toWebhook, callback)
    }

    fun getSleep(
        startEpoch: Long,
        endEpoch: Long,
        toWebhook: Boolean = true,
        callback: (TerraSleepDataPayload?) -> Unit
    ) {
        // The path "sleep" selects TerraSleepDataPayload in getRequest.
        getRequest(startEpoch, endEpoch, toWebhook, "sleep") { response: Any? ->
            callback(response as? TerraSleepDataPayload)
        }
    }

    /**
     * The default start takes today's date from the system default zone, then treats its midnight
     * as UTC. On a device not on UTC, that start therefore differs from local midnight by the zone
     * offset. The default end is the current instant in epoch seconds.
     */
    private fun getRequest(
        startEpoch: Long = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond,
        endEpoch: Long = Instant.now().epochSecond,
        toWebhook: Boolean = true,
        path: String,
        completion: (Any?) -> Unit
    ) {
        // The query string interpolates every value raw with no URL encoding, so a userId
        // containing & or = would change the parameters sent.
        var url = "https://api.dalnorex.co/v2/$path?user_id=$userId&start_date=$startEpoch&end_date=$endEpoch"
        // to_webhook appears only when false, so a true request sends no flag at all.
        if (!toWebhook) url += "&to_webhook=false"
        // Logs the full URL, including userId, at debug level.
        Log.d(TAG, url)

        // The when must cover every path the getters pass. Its else branch returns the builder
        // with no input class set.
        val client: HTTPRequestClient = HTTPRequestClient.Builder()
            .method("GET")
            .setUrl(url)
            .setHeaders(
                mapOf(
                    "dev-id" to devId,
                    "x-api-key" to xAPIKey
                )
            )
            .let {
                // The response payload type depends on the requested resource path
                when (path) {
                    "athlete" -> it.withInput(TerraAthleteDataPayload::class.java)
                    "body" -> it.withInput(TerraBodyDataPayload::class.java)
                    "daily" -> it.withInput(TerraDailyDataPayload::class.java)
                    "sleep" -> it.withInput(TerraSleepDataPayload::class.java)
                    "activity" -> it.withInput(TerraActivityDataPayload::class.java)
                    "menstruation" -> it.withInput(TerraMenstruationDataPayload::class.java)
                    "nutrition" -> it.withInput(TerraNutritionDataPayload::class.java)
                    else -> it
                }
            }
            .build()

        // The response is passed through untyped, and each public getter casts it to its own
        // payload class.
        client.getResponseFromRequest { response: Any? -> completion(response) }
    }
}
