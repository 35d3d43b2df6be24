package co.dalnorex.terra

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.Update
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture

class Terra private constructor() {
    private var terra: TerraManager? = null

    companion object {
        /**
         * Handler invoked with a data type and its corresponding update
         */
        var updateHandler: ((DataTypes, Update) -> Unit)? = null

        /**
         * Initialisation function for the Terra instance.
         * @param devId: Developer ID
         * @param xAPIKey: API key, may be null
         * @param context: Context from your application
         * @param completion Completion handler includes the TerraManager instance and a possible error
         */
        fun instance(devId: String, xAPIKey: String?, context: Context, completion: (TerraManager, TerraError?)->Unit) {
            // The init response can arrive before createInstance returns: completion waits for the
            // manager this call makes, not whichever one the shared holder has by then.
            val created = CompletableFuture<TerraManager>()
            terraInterface.terra = TerraManager.createInstance(devId, context, xAPIKey  ) { _, error ->
                completion(created.get(), error)
            }.also(created::complete)

        }

        /**
         * Fire-and-forget: no result or error reaches the caller. The user ID is URL-encoded so
         * reserved characters survive the query string.
         */
        fun disconnect(userId: String, devId: String, xAPIKey: String) {
            HTTPRequestClient.Builder()
                .setUrl("$BASE_URL/auth/deauthenticateUser?user_id=${URLEncoder.encode(userId, "UTF-8")}")
                .method("DELETE")
                .setHeaders(mapOf("dev-id" to devId, "x-api-key" to xAPIKey))
                .build()
                .executeRequest()
        }

        /**
         * Any status other than SDK_AVAILABLE, including update-required, gives false.
         */
        fun isHealthConnectAvailable(context: Context): Boolean {
            return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        }

        fun openHealthConnect(context: Context) {
            // A context that is no activity, such as the application, needs a new task for it
            context.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
                .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /**
         * One shared holder; each instance() call replaces the stored manager.
         */
        private val terraInterface = Terra()
    }
}
