/*
 * Webhook reply payload whose defaults describe a successful send, with reference and user left
 * null until set.
 */
package co.dalnorex.terra.backend.models

data class TerraWebhookResponse(
        override var reference: String? = null,
        override var status: String? = "success",
        override var message: String? = "Data sent to webhook",
        var type: String? = "sent_to_webhook",
        var user: TerraUser? = null
): TerraDataPayload()
