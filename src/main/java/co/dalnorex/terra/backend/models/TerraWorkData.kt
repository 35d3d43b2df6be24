/*
 * Wraps one optional work amount in kilojoules, which stays null when not given.
 */
package co.dalnorex.terra.backend.models

data class TerraWorkData(
    var work_in_kilojoules: Double? = null
)
