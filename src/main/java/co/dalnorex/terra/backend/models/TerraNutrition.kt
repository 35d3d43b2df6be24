/*
 * Groups meals, drink samples, a time window and totals; fields are nullable yet default to
 * non-null values.
 */
package co.dalnorex.terra.backend.models

data class TerraNutrition(
    var meals: Set<TerraMealsData>? = emptySet(), var metadata: TerraNutritionMetaData? = TerraNutritionMetaData(),
    var summary: TerraNutritionSummary? = TerraNutritionSummary(), var drink_samples: Set<DrinkSample>? = emptySet()
)
