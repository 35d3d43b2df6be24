package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import kotlinx.coroutines.CoroutineScope
import co.dalnorex.terra.healthconnect.getters.getBody as readBody

/**
 * The coroutine that Body.getBody launches: it runs the getBody extension of BodyGetBody.kt, which
 * Body's member of the same name shadows.
 */
internal class GetBodyBlock(
    private val packageName: String,
    private val startTime: Long,
    private val body: Body,
    private val endTime: Long,
    private val triggeredByScheduler: Boolean,
    private val toWebhook: Boolean,
    private val callback: (Boolean, String?, TerraError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        body.readBody(packageName, startTime, endTime, toWebhook, triggeredByScheduler, callback)
    }
}
