package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDataPayload

/**
 * Empty Get Activity callback
 * @hide
 */
internal object GetActivityEmptyCallback : (Boolean, TerraDataPayload?, TerraError?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(success: Boolean, payload: TerraDataPayload?, error: TerraError?) {
        /* Empty */
    }
}
