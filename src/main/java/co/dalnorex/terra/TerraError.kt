package co.dalnorex.terra

/**
 * Superclass for any errors thrown by the Terra API
 * @constructor takes a string to be used to pass to the Exception as a messsage
 */
open class TerraError(message: String) : Exception(message)
