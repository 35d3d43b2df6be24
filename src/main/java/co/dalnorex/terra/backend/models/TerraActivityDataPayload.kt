/*
 * Carries an activity payload: inherited message, reference and status fields plus a type, user
 * and activity list, all nullable.
 */
package co.dalnorex.terra.backend.models

data class TerraActivityDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraActivity>? = null,
) : TerraDataPayload()
