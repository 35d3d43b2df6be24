/*
 * Holds a day's start and end times as strings, plus upload_type, and all three start null.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyMetaData(
    var start_time: String? = null,
    var end_time: String? = null,
    var upload_type: Long? = null
)
