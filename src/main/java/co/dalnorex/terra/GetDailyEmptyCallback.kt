package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDataPayload

/**
 * Empty Get Daily callback
 * @hide
 */
internal object GetDailyEmptyCallback : (Boolean, TerraDataPayload?, TerraError?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(success: Boolean, payload: TerraDataPayload?, error: TerraError?) {
        /* Empty */
    }
}
