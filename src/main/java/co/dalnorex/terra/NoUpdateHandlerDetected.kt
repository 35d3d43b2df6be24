/*
 * Error signalling that no update handler is set to receive updates.
 */
package co.dalnorex.terra

class NoUpdateHandlerDetected(message: String) : TerraError(message)
