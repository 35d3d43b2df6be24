/*
 * Data class of device metadata; every field is nullable, and other_devices defaults to an empty
 * set rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraDeviceData(
  var software_version: String? = null,
  var manufacturer: String? = null,
  var serial_number: String? = null,
  var name: String? = null,
  var hardware_version: String? = null,
  var other_devices: Set<OtherDeviceData>? = emptySet(),
  var activation_timestamp: String? = null
)
