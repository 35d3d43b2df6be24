/*
 * Holds one nullable sleep temperature delta, null until it is set.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepTemperatureData(
    var delta: Double? = null,

    )
