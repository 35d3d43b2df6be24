/*
 * Holds a nullable readiness score and recovery level, both defaulting to null.
 */
package co.dalnorex.terra.backend.models

data class TerraReadinessData(
    var readiness: Double? = null,
    var recovery_level: Long? = null
)
