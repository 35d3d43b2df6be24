/*
 * Extends TerraDataPayload with a type, a user and sleep records; every field defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepDataPayload (
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraSleep>? = null) : TerraDataPayload()
