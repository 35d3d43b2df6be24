/*
 * Holds profile fields that are all mutable and nullable, so any of them can be missing or
 * reassigned after construction.
 */
package co.dalnorex.terra.healthconnect.models

data class AthleteData (
    var username: String?,
    var gender: String?,
    var dateOfBirth: String?
)
