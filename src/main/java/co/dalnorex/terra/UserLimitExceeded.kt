/*
 * Internal TerraError subtype whose sole behaviour is forwarding its message.
 */
package co.dalnorex.terra

internal class UserLimitExceeded(message: String): TerraError(message)
