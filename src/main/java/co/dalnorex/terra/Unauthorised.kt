/*
 * Internal TerraError subtype adding no state beyond the forwarded message string.
 */
package co.dalnorex.terra

internal class Unauthorised(message: String): TerraError(message)
