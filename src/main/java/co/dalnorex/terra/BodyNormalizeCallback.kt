package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload

/**
 * Normalise callback for the [BodyCallbackHandler].
 * @hide
 */
class BodyNormalizeCallback(private val completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit, private val success: Boolean):
    (Any?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(response: Any?) {
        // The success flag is passed through for a payload. A null or wrongly typed response gives
        // success false, a null payload and an UnexpectedError instead of throwing.
        try{
            val destination = response as TerraBodyDataPayload
            completion(success, destination, null)
        } catch (e: ClassCastException){
            val err = UnexpectedError("Unexpected Error occurred while parsing data from server")
            completion(false, null, err)
        } catch (e: NullPointerException){
            val err = UnexpectedError("Unexpected Error occurred while parsing data from server")
            completion(false, null, err)
        }
    }
}
