/*
 * Pairs a decimal level with a timestamp string, and unset fields default to null.
 */
package co.dalnorex.terra.backend.models

data class METSample (
    var level: Double? = null,
    var timestamp: String? = null
)
