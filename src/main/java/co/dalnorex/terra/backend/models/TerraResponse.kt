/*
 * Reply body whose two fields default to a success status and a webhook message.
 */
package co.dalnorex.terra.backend.models

data class TerraResponse(
    val message: String = "Data sent to webhook",
    val status: String = "Success"
)
