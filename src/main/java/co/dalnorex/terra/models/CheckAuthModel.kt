/*
 * Pairs a required status string with an optional message that defaults to null.
 */
package co.dalnorex.terra.models

data class CheckAuthModel(
    var status: String,
    var message: String? = null
)
