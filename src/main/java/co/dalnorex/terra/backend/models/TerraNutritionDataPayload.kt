/*
 * Carries nutrition records with their user and type, and overrides message, reference and status
 * from TerraDataPayload.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraNutrition>? = null
) : TerraDataPayload()
