package co.dalnorex.terra.backend.models

/**
 * Summary:  Snoring Samples
 * - duration: Snoring sampling duration
 * - timestamp: Sample datetime
 */
data class SnoringSample (
    var duration: Double? = null,
    var timestamp: String? = null,
        )
