/*
 * Error signalling that the supplied auth token was not accepted.
 */
package co.dalnorex.terra

class InvalidAuthToken(message: String) : TerraError(message)
