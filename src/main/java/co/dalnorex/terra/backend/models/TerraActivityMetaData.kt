/*
 * Describes one activity's metadata, with every field nullable and defaulting to null so absent
 * values stay unset.
 */
package co.dalnorex.terra.backend.models

data class TerraActivityMetaData(
    var city: String? = null,
    var type: Int? = null,
    var end_time: String? = null,
    var start_time: String? = null,
    var country: String? = null,
    var name: String? = null,
    var summary_id: String? = null,
    var upload_type: Int? = null,
    var state: String? = null,
)
