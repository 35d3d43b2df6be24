/*
 * Pairs menstruation data with its metadata; both default to new empty instances.
 */
package co.dalnorex.terra.backend.models

data class TerraMenstruation(
   var menstruation_data: TerraMenstruationData? = TerraMenstruationData(),
   var metadata: TerraMenstruationMetaData? = TerraMenstruationMetaData()
) {
}
