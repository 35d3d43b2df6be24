/*
 * Adapts a raw (success, payload string, error) callback into the caller's typed completion for
 * daily data. On failure, the raw payload is wrapped in a TerraErrorResponse. On success, the
 * payload is either returned as a webhook reference or posted to the backend's daily normalize
 * endpoint, and the parsed TerraDailyDataPayload is returned. The failure and webhook paths call
 * completion directly; the normalize path calls it later, from the HTTP response callback.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraErrorResponse
import co.dalnorex.terra.backend.models.TerraWebhookResponse
import co.dalnorex.terra.enums.Connections

internal class DailyResponseHandler(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit,
    private val manager: TerraManager,
    private val type: Connections
) : (Boolean, String?, TerraError?) -> Unit {
    /**
     * Because the class is a function type, an instance can be passed wherever a (Boolean,
     * String?, TerraError?) callback is expected, and this is what runs.
     */
    override fun invoke(success: Boolean, payload: String?, error: TerraError?) {
        if (success) {
            if (toWebhook)
                // With webhook delivery, no request is made: the payload string becomes the
                // reference, and the incoming error is passed through unchanged.
                completion(success, TerraWebhookResponse(reference = payload), error)
            else {
                val devId = manager.devId
                val resource = type.name.lowercase()
                // The payload is sent as the request body and the reply is read as
                // TerraDailyDataPayload. The URL has the lowercased connection name as its last
                // path segment (a constant named ABC gives /normalize/daily/abc), the manager's
                // uniqueId as resource_user_id, and whatever resourceToIdEndings returns for that
                // name.
                HTTPRequestClient.Builder()
                    .setUrl("$BASE_URL/normalize/daily/${resource}?resource_user_id=${manager.uniqueId}${TerraManager.resourceToIdEndings(resource.lowercase())}")
                    .setHeaders(mapOf("dev-id" to devId))
                    .withOutput(payload!!)
                    .withInput(TerraDailyDataPayload::class.java)
                    .build()
                    .getResponseFromRequest {
                        // A null or wrong-typed response throws on the cast. Either way completion
                        // gets success false, a null payload and an UnexpectedError.
                        try {
                            val parsableParsed = it as TerraDailyDataPayload
                            // Here success is true and the error is null.
                            completion(success, parsableParsed, null)
                        } catch (e: ClassCastException) {
                            completion(
                                false,
                                null,
                                UnexpectedError("Unexpected Error occurred while parsing data from server")
                            )
                        } catch (e: NullPointerException) {
                            completion(
                                false,
                                null,
                                UnexpectedError("Unexpected Error occurred while parsing data from server")
                            )
                        }
                    }
            }

        } else {
            // On failure, the raw payload is wrapped so the caller still receives a
            // TerraDataPayload next to the original error.
            completion(success, TerraErrorResponse(payload = payload), error)
        }
    }
}
