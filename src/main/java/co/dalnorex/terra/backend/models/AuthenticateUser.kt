package co.dalnorex.terra.backend.models

/**
 * Answer to authenticateUser: the new user's id, and the page where the user logs in to the
 * provider.
 */
data class AuthenticateUser(
    var status: String? = null,
    var user_id: String? = null,
    var auth_url: String? = null,
    var message: String? = null,
)
