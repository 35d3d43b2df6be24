/*
 * Nutrition totals; macros and micros default to fresh objects, while water and drink_ml default
 * to null.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionSummary(
    var water: Double? = null, var macros: TerraMacrosData? = TerraMacrosData(),
    var micros: TerraMicrosData? = TerraMicrosData(), var drink_ml: Double? = null
)
