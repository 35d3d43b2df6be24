/*
 * Bundles a required status with an optional list of users, two scope strings, a list of integer
 * webhook intervals and a message, each of which defaults to null.
 */
package co.dalnorex.terra.models

import java.util.ArrayList

data class InitialiseSDKModel(
    val status: String,
    val users: ArrayList<Users>? = null,
    val scopes: String? = null,
    val full_scopes: String? = null,
    val webhook_intervals: ArrayList<Int>? = null,
    val message: String? = null
)
