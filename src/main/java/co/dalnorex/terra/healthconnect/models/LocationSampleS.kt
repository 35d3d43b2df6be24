/*
 * Holds latitude, longitude and timestampInMilli, all reassignable and nullable, so any of them
 * may be absent.
 */
package co.dalnorex.terra.healthconnect.models

data class LocationSampleS(
    var latitude: Double?,
    var longitude: Double?,
    var timestampInMilli: Long?) {}
