package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Body(internal val healthConnectClient: HealthConnectClient, internal val devId: String, internal val healthConnect: HealthConnect) {
    internal val gson = Gson()
    internal val timezone = getTimeZone()
    /**
     * GetBodyBlock takes the arguments in a different order from this signature: endTime comes
     * after this, and triggeredByScheduler comes before toWebhook.
     */
    fun getBody(
        packageName: String,
        startTime: Long,
        endTime: Long,
        toWebhook: Boolean,
        triggeredByScheduler: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit,
    ): Job = healthConnect.launch(block = GetBodyBlock(packageName, startTime, this, endTime, triggeredByScheduler, toWebhook, callback))
}
