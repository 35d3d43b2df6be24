package co.dalnorex.terra

/**
 * Error thrown if the request passed into one of the data methods is invalid
 * @constructor takes a string to be used to pass to the Exception as a messsage
 */
class TerraInvalidRequest(message: String) : TerraError(message)
