package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.models.Users
import java.util.Collections
import java.util.stream.Collectors

/**
 * Enqueues the [ScheduleMimic] work for the user's resource when the scheduler is on and the call succeeded.
 * @hide
 */
internal class TerraManagerSchedulerCallback(private val schedulerOn: Boolean, private val constraints: Constraints, private val user: Users, private val manager: TerraManager, private val workManager: WorkManager): (Boolean, TerraError?) -> Unit{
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
        val requestBuilder = OneTimeWorkRequest.Builder(ScheduleMimic::class.java)
        // Work constraints
        requestBuilder.setConstraints(constraints)
        // Expedited, running as non-expedited work when out of quota
        requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        // Permission enum names are joined with commas into one input string.
        val inputPairs = arrayOf(
            "resource" to user.resource,
            "permissions" to (manager.permissions.stream()
                .map(Companion::permissionName)
                .collect(Collectors.joining(","))),
        )
        val dataBuilder = Data.Builder()
        for (pair in inputPairs) {
            dataBuilder.putString(pair.first, pair.second)
        }
        val inputData = dataBuilder.build()
        // Input data
        requestBuilder.setInputData(inputData)
        val workRequest = requestBuilder.build()
        // The work name includes the lowercased resource, in the form
        // "co.dalnorex.<resource>.scheduler.mimic", so each resource gets its own name.
        workManager.beginUniqueWork(
            "co.dalnorex.${user.resource.lowercase()}.scheduler.mimic",
            ExistingWorkPolicy.KEEP,
            Collections.singletonList(workRequest)
        ).enqueue()

    }
}
