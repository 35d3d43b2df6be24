/*
 * Holds one stress reading: a level and its timestamp, stored as unparsed text.
 */
package co.dalnorex.terra.backend.models

data class StressSample(
    var level: Double? = null,
    var timestamp: String? = null,
)
