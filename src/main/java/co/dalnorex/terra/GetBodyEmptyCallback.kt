package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDataPayload

/**
 * Empty Get Body callback
 * @hide
 */
internal object GetBodyEmptyCallback : (Boolean, TerraDataPayload?, TerraError?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(success: Boolean, payload: TerraDataPayload?, error: TerraError?) {
        /* Empty */
    }
}
