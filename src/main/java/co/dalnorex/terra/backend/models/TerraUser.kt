/*
 * Holds user fields as nullable strings; none has a default, so every constructor call must pass
 * all five.
 */
package co.dalnorex.terra.backend.models

data class TerraUser(
        var last_webhook_update: String?,
        var provider: String?,
        var user_id: String?,
        var reference_id: String?,
        var scopes: String?
)
