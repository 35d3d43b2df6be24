/*
 * Pairs a timestamp string with an integer level, and omitted fields stay null.
 */
package co.dalnorex.terra.backend.models

data class HypnogramSample (
    var timestamp: String? = null,
    var level: Int? = null
)
