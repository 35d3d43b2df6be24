/*
 * Error signalling that an operation needs an authenticated user first.
 */
package co.dalnorex.terra

class NotAuthenticated(message: String) : TerraError(message)
