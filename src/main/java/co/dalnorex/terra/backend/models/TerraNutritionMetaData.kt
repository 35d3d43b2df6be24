/*
 * Holds a nutrition record's start and end times as optional strings.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionMetaData(var start_time: String? = null, var end_time: String? = null)
