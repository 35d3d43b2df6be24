/*
 * Holds one heart rate sample: a timestamp and a bpm value, both nullable.
 */
package co.dalnorex.terra.backend.models

data class HRSample(
    var timestamp: String? = null,
    var bpm: Double? = null,
)
