/*
 * Error signalling that Health Connect cannot be used on this device.
 */
package co.dalnorex.terra

class HealthConnectUnavailable(message: String) : TerraError(message)
