package co.dalnorex.terra

import androidx.work.Data
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.models.Users
import j8.c
import j8.l_2
import j8.n_2
import j8.q_2
import java.util.Collections
import java.util.stream.Collectors

/**
 * Enqueues the [ScheduleMimic] work for the user's resource when the scheduler is on and the call succeeded.
 * @hide
 */
internal class TerraManagerSchedulerCallback(private val schedulerOn: Boolean, private val constraints: c, private val user: Users, private val manager: TerraManager, private val workManager: q_2): (Boolean, TerraError?) -> Unit{
    companion object{
        /**
         * @suppress Internal Use Only
         */
        private fun permissionName(permission: Permissions) = permission.name
    }

    /**
     * @hide
     */
    override fun invoke(success: Boolean, error: TerraError?) {
        // Nothing is scheduled when the scheduler is off or the call failed. The error argument is
        // never read.
        if (!schedulerOn || !success) {
            return
        }
        val requestBuilder = l_2.a_2(ScheduleMimic::class.java)
        // Work constraints
        requestBuilder.b.j = this@TerraManagerSchedulerCallback.constraints
        // Expedited, running as non-expedited work when out of quota
        requestBuilder.b.q = true
        requestBuilder.b.r = n_2.RUN_AS_NON_EXPEDITED_WORK_REQUEST
        // Permission enum names are joined with commas into one input string.
        val inputPairs = arrayOf(
            "resource" to user.resource,
            "permissions" to (manager.permissions.stream()
                .map(Companion::permissionName)
                .collect(Collectors.joining(","))),
        )
        val dataBuilder = Data.Builder()
        for (pair in inputPairs) {
            dataBuilder.a(pair.second, pair.first)
        }
        val inputData = Data(dataBuilder.a)
        Data.b(inputData)
        // Input data
        requestBuilder.b.e = inputData
        val workRequest = requestBuilder.a() as l_2
        // The work name includes the lowercased resource, in the form
        // "co.dalnorex.<resource>.scheduler.mimic", so each resource gets its own name.
        workManager.a(
            "co.dalnorex.${user.resource.lowercase()}.scheduler.mimic",
            Collections.singletonList(workRequest)
        ).u()

    }
}
