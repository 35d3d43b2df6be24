/*
 * Error signalling that the supplied developer ID was not accepted.
 */
package co.dalnorex.terra

class InvalidDevId(message: String) : TerraError(message)
