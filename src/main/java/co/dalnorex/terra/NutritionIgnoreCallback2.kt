package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDataPayload

// No-op completion callback for nutrition requests
internal object NutritionIgnoreCallback2 : (Boolean, TerraDataPayload?, TerraError?) -> Unit {
    /**
     * Drops success, payload and error, so failures routed here are never reported.
     */
    override fun invoke(p1: Boolean, p2: TerraDataPayload?, p3: TerraError?) {
    }
}
