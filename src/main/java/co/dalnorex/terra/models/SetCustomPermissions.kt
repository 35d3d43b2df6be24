/*
 * Wraps a set of permission strings, so duplicate entries collapse into one.
 */
package co.dalnorex.terra.models

data class SetCustomPermissions(
    val customPermissions: Set<String>
)
