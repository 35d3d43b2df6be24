package callbacks

import android.nfc.Tag
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.fsl.models.FSLSensorDetails

/**
 * Completes a read that an NFC intent started: FSLSensor hands the details on and opens the app's
 * follow-up screen.
 */
internal class TagReadCallback(
    @Suppress("unused") private val readId: Int,
    private val activity: FSLSensor,
    private val tag: Tag
) : (FSLSensorDetails) -> Unit {
    override fun invoke(details: FSLSensorDetails) {
        FSLSensor.onReadingComplete(activity, tag, details)
    }
}
