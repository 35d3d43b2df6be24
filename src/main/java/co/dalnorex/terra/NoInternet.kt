package co.dalnorex.terra

/**
 * The server could not be reached, so no response arrived.
 */
class NoInternet(message: String = "No response from the server, check the internet connection") : TerraError(message)
