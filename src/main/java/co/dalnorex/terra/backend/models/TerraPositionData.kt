package co.dalnorex.terra.backend.models

/**
 * Position lists default to empty and their length is unchecked; check for two entries before
 * reading latitude at 0, longitude at 1.
 */
data class TerraPositionData
/**
 * Constructor to be used with named parameters
 */
    (
    /*  A [lat, lng] list representing the start point of an activity. */
    var start_pos_lat_lng_deg: List<Double?>? = emptyList(),
    var position_samples: Set<PositionSample>? = emptySet(),
    /*  A [lat, lng] list representing the mid-point of an activity. */
    var centre_pos_lat_lng_deg: List<Double?>? = emptyList(),
    /*  A [lat, lng] list representing the end point of an activity. */
    var end_pos_lat_lng_deg: List<Double?>? = emptyList()
)
