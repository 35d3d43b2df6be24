/*
 * Wraps one nullable set of lap samples, empty unless one is given.
 */
package co.dalnorex.terra.backend.models

data class TerraLapData(
  var laps: Set<LapSample>? = setOf()
)
