/*
 * Carries a user id, reference id, message and status, all nullable and defaulting to null.
 */
package co.dalnorex.terra.models

data class InitUserModel(
    var user_id: String? = null,
    var reference_id: String? = null,
    var message: String? = null,
    var status: String? = null
)
