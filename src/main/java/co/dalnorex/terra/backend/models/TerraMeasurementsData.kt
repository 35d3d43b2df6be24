/*
 * Wraps a nullable set of measurement samples, defaulting to an empty set.
 */
package co.dalnorex.terra.backend.models

data class TerraMeasurementsData(
  var measurements: Set<MeasurementDataSample>? = emptySet()
){
}
