/*
 * Handles the raw result of a body fetch in three ways. A failure becomes a TerraErrorResponse,
 * and a webhook request returns the raw string as a TerraWebhookResponse. Otherwise the data is
 * sent to the body normalize endpoint, and BodyNormalizeCallback delivers the typed
 * TerraBodyDataPayload to completion.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraErrorResponse
import co.dalnorex.terra.backend.models.TerraWebhookResponse
import co.dalnorex.terra.enums.Connections

/**
 * Get Body callback, normalises the data when [toWebhook] is `false` returns the un-normalised object as is when `true`.
 * @hide
 */
internal class BodyCallbackHandler(private val toWebhook: Boolean, private val completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit, private val manager: TerraManager, private val type: Connections): (Boolean, String?, TerraError?) -> Unit{
    /**
     * @hide
     */
    override fun invoke(success: Boolean, data: String?, requestError: TerraError?) {
        if(success) {
            if(this.toWebhook){
                completion(success, TerraWebhookResponse(data), requestError)
                return
            }

            // The dev-id header carries the manager's devId with the normalize request.
            val headers = mapOf("dev-id" to manager.devId)
            // The path is built from the lowercased connection name and the user's uniqueId plus
            // the suffix from resourceToIdEndings; a null data string throws at the !! below.
            val request = HTTPRequestClient.Builder()
                .setUrl("$BASE_URL/normalize/body/${this.type.name.lowercase()}?resource_user_id=${manager.uniqueId}${TerraManager.resourceToIdEndings(this.type.name.lowercase())}")
                .setHeaders(headers)
                .withOutput(data!!)
                .withInput(TerraBodyDataPayload::class.java)
                .build()
            request.getResponseFromRequest(BodyNormalizeCallback(completion, success))
        } else {
            // The raw string is kept as the error body, along with the request's error.
            completion(success, TerraErrorResponse(data), requestError)
        }
    }

}
