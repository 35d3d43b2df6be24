package co.dalnorex.terra.backend.models

/**
 * Answer to authenticateUser: the status and the new user's id, or the reason it failed.
 */
data class AuthenticateUser(
    var status: String? = null,
    var user_id: String? = null,
    var message: String? = null,
)
