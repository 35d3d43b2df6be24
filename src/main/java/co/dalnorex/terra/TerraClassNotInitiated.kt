/*
 * Error signalling that Terra was used before being initialised.
 */
package co.dalnorex.terra

class TerraClassNotInitiated(message: String) : TerraError(message)
