/*
 * Holds an athlete data response: the inherited message, reference and status fields, plus
 * optional user and athlete records.
 */
package co.dalnorex.terra.backend.models

/**
 * Every property defaults to null, so an instance can be created with no arguments and filled in
 * later.
 */
data class TerraAthleteDataPayload (
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,

    var user: TerraUser? = null,
    var athlete: TerraAthlete? = null
) : TerraDataPayload()
