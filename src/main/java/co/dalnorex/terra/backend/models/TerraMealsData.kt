/*
 * Mutable holder for one meal entry, with every field nullable.
 */
package co.dalnorex.terra.backend.models

/**
 * Macros, micros and quantity start as new empty instances rather than null.
 */
data class TerraMealsData(
  var name: String? = null,
  var macros: TerraMacrosData? = TerraMacrosData(),
  var micros: TerraMicrosData? = TerraMicrosData(),
  var timestamp: String? = null,
  var id: String? = null,
  var type: Int? = null,
  var quantity: TerraQuantityData? = TerraQuantityData()
){
}
