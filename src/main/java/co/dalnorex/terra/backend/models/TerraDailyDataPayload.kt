/*
 * Wraps a list of daily records and their user as a TerraDataPayload subtype, and every field
 * starts null.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyDataPayload(
  override var message: String? = null,
  override var reference: String? = null,
  var type: String? = null,
  override var status: String? = null,
  var user: TerraUser? = null,
  var data: List<TerraDaily>? = null
) : TerraDataPayload()
