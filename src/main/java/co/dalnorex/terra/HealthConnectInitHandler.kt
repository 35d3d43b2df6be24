/*
 * Handles the backend's reply to a Health Connect user initialisation. A null reply reports
 * NoInternet, and a reply with a message reports the mapped init error; each of these releases the
 * optional latch immediately. On success, the user is registered and the requested custom
 * permissions are merged into those already stored. A HealthConnect instance is then built, kept
 * on the manager and started. The completion and latch are handed to that instance, so this
 * handler neither completes nor counts down on that path.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors

internal class HealthConnectInitHandler(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?,
    private val manager: TerraManager,
    private val resource: String,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val hcPermissions: Optional<Set<String>>
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        if (response == null) {
            completion(false, NoInternet())
            latch?.countDown()
        } else {
            val parsable = response as InitUserModel
            if (parsable.message == null) {
                // Reads the permission names already stored; a missing entry or a null result
                // gives an empty set.
                val set = manager.preferences.getStringSet(
                    HC_CUSTOM_PERMISSIONS,
                    setOf()
                ) ?: setOf()

                TerraManager.users.add(Users(parsable.user_id!!, resource))


                // Stores the union of the new permissions' enum names and the old set, so repeated
                // inits add names rather than replace them.
                manager.preferences.edit().putStringSet(
                    HC_CUSTOM_PERMISSIONS,
                    customPermissions.stream().map { it.name }.collect(Collectors.toSet()) + set
                ).apply()

                val healthConnect =
                    HealthConnect(
                        context,
                        manager.devId,
                        hcPermissions.orElse(setOf()),
                        manager.healthConnectPermissionLauncher,
                        manager.healthConnectPermissionLauncherAndroid14,
                        latch,
                        completion
                    )
                // The manager keeps this instance, and it is assigned before start() is called.
                manager.healthConnect = healthConnect
                healthConnect.start()
                // Returning here leaves completion and the latch entirely to HealthConnect.
                return
            } else {
                completion(false, manager.handleInitConnectionError(parsable.message!!))
                latch?.countDown()
            }
        }
    }
}
