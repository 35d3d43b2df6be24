/*
 * Holds a user id and a resource string, both required and read-only.
 */
package co.dalnorex.terra.models

data class Users(
    val user_id: String,
    val resource: String
)
