/*
 * Internal TerraError subclass that only passes its message to the parent.
 */
package co.dalnorex.terra

internal class UnSupportedResource(message:String): TerraError(message)
