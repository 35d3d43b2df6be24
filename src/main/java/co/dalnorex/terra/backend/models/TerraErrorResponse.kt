package co.dalnorex.terra.backend.models

/**
 * A failed request: payload holds the raw failure body as it came.
 */
data class TerraErrorResponse(
    var payload: String? = null,
    override var status: String? = "error",
    override var message: String? = payload,
    override var reference: String? = null,
) : TerraDataPayload()
