/*
 * Holds one menstruation payload in nullable mutable fields, with message, reference and status
 * overriding those of TerraDataPayload and data carrying a list of records.
 */
package co.dalnorex.terra.backend.models

data class TerraMenstruationDataPayload (
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraMenstruation>? = null
): TerraDataPayload()
