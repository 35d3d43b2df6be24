/*
 * Body data payload whose message, reference and status override TerraDataPayload's. Unlike the
 * body models, user and data default to null.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraBody>? = null
) : TerraDataPayload()
