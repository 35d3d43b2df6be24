package co.dalnorex.terra.backend.enums

/**
 * The providers a user can connect through the API; resource names the provider in the URL.
 */
enum class Resource(val resource: String) {
    FITBIT("FITBIT"),
    GARMIN("GARMIN"),
    GOOGLE("GOOGLE"),
    OURA("OURA"),
    POLAR("POLAR"),
    WITHINGS("WITHINGS"),
}
