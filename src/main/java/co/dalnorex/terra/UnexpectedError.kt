/*
 * Internal TerraError subclass; its constructor only hands the message upward.
 */
package co.dalnorex.terra

internal class UnexpectedError(message: String): TerraError(message)
