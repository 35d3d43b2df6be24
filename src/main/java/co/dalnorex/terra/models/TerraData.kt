/*
 * Pairs a numeric value with an Instant timestamp, and both properties can be reassigned.
 */
package co.dalnorex.terra.models

import java.time.Instant

data class TerraData(
    var value: Double,
    var timestamp: Instant
)
