/*
 * Handles the backend's reply to a FreeStyle Libre user initialisation and records the outcome
 * locally. A null reply means no connection, and a reply with a message is mapped to an init
 * error. Otherwise the FSL flag and dev id are stored and the user is registered. Each of these
 * three paths calls completion and then counts down the optional latch, so a waiting thread is
 * released only after the caller has been told.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.concurrent.CountDownLatch

internal class FreeStyleLibreInitHandler(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?,
    private val manager: TerraManager,
    private val startIntent: String?,
    private val context: Context
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        if (response == null) {
            completion(false, NoInternet())
            latch?.countDown()
        } else {
            // A non-null reply is assumed to be an InitUserModel; any other type throws here.
            val parsable = response as InitUserModel
            if (parsable.message != null) {
                completion(false, manager.handleInitConnectionError(parsable.message!!))
                latch?.countDown()
                return
            }
            manager.preferences.edit()
                .putBoolean(TERRA_ENABLE_FSL_SDK, true).apply()
            // The start intent is stored only when one is given; otherwise an earlier stored value
            // stays in place.
            if (startIntent != null) {
                manager.preferences.edit()
                    .putString(TERRA_FSL_SCAN_FROM_BACKGROUND, startIntent).apply()
            }
            // The dev id goes into a separate preferences file named TERRA_DEV_ID, under a key of
            // the same name.
            context.getSharedPreferences(TERRA_DEV_ID, Context.MODE_PRIVATE).edit().putString(TERRA_DEV_ID, manager.devId).apply()

            // The user is added to the shared TerraManager.users collection with a fixed resource
            // label.
            TerraManager.users.add(Users(parsable.user_id!!, "FREESTYLELIBRESDK"))
            completion(true, null)
            latch?.countDown()
        }
    }
}
