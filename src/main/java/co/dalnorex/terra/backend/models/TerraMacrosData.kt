/*
 * Holds macronutrient amounts plus calories, sodium and cholesterol, with each unit in the field
 * name's suffix: _g for grams, _mg for milligrams.
 */
package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null, so a missing value can be told apart from zero.
 */
data class TerraMacrosData (
    var cholesterol_mg: Double? = null,
    var carbohydrates_g: Double? = null,
    var sodium_mg: Double? = null,
    var fiber_g: Double? = null,
    var sugar_g: Double? = null,
    var protein_g: Double? = null,
    var calories: Double? = null,
    var fat_g: Double? = null,
    var trans_fat_g: Double? = null,
    var saturated_fat_g: Double? = null,
    var alcohol_g: Double? = null
)
