/*
 * Casts the normalize response to TerraDailyDataPayload and passes it to completion. If the
 * response is null or of another type, completion gets a null payload and an UnexpectedError
 * instead of an exception, still carrying the incoming success flag.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload

/**
 * Normalise callback for the [DailyCallbackHandler].
 * @hide
 */
class DailyNormalizeCallback(private val completion: (Boolean, TerraDataPayload?, TerraError?) -> Unit, private val success: Boolean):
    (Any?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(response: Any?) {
        try{
            val destination = response as TerraDailyDataPayload
            completion(success, destination, null)
        } catch (e: ClassCastException){
            val err = UnexpectedError("Unexpected Error occurred while parsing data from server")
            // The incoming success flag, not false, is reported alongside the error.
            completion(success, null, err)
        } catch (e: NullPointerException){
            val err = UnexpectedError("Unexpected Error occurred while parsing data from server")
            completion(success, null, err)
        }
    }
}
