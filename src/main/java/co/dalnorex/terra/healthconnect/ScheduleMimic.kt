/*
 * Runs as a WorkManager coroutine job that pulls Health Connect data for each permission type
 * named in its input data, but only when a device ID is stored and the Health Connect SDK is
 * available. For each permission it reads a last-update time in epoch seconds from shared
 * preferences, keyed by permission and connection. When that permission's timer interval has
 * passed, it fetches from the start of that UTC day up to the present through a HealthConnect
 * instance and stores a new timestamp. getForegroundInfo supplies the notification WorkManager
 * shows if the job runs in the foreground.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import co.dalnorex.terra.ACTIVITY_TIMER
import co.dalnorex.terra.BODY_TIMER
import co.dalnorex.terra.DAILY_TIMER
import co.dalnorex.terra.DEVID
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.LAST_UPDATE
import co.dalnorex.terra.NUTRITION_TIMER
import co.dalnorex.terra.R
import co.dalnorex.terra.SLEEP_TIMER
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Expects input data with a "permissions" string of comma-separated Permissions constant names and
 * a "resource" string that Connections.fromResource can resolve.
 */
class ScheduleMimic(private val context: Context,private val workerParameters: WorkerParameters):
    CoroutineWorker(context,workerParameters) {
    private val preferences: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    /**
     * Captured once when the worker is built, so every interval check in one run compares against
     * the same second, while stored timestamps use a fresh Instant.now().
     */
    private val now = Instant.now().epochSecond


    override suspend fun doWork(): Result {
        val switchPermissions = Collections.unmodifiableMap(workerParameters.inputData.keyValueMap)
        val devID = preferences.getString(DEVID, "")
        // A missing or empty device ID, or an unavailable SDK, skips all syncing but still reports
        // success.
        if (devID != null && devID != "" && HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            // Collect local values
            val permissionsString = switchPermissions["permissions"] as String
            // Each item must match a Permissions constant name exactly, since valueOf throws
            // IllegalArgumentException on anything else, including stray spaces.
            val itemsList = permissionsString.split(",")

            // The instance is built only to call its fetch methods, and the trailing callback
            // ignores both of its arguments.
            val healthConnect = HealthConnect(context,devID, emptyList(), null, null, null) { _, _ -> }
            val stringConnection = switchPermissions["resource"] as String
            // An unrecognised resource string makes fromResource return null, and the !! then
            // throws.
            val connection = Connections.fromResource(stringConnection)!!
            for (permissionItem in itemsList) {
                val permission = Permissions.valueOf(permissionItem)
                // The key is LAST_UPDATE, a dot, the lowercase permission name, "}." and the
                // connection name, e.g. "….sleep}.X" for SLEEP on a connection named X. Defaulting
                // to now lets the equality test below detect a missing entry.
                var lastTime = preferences.getLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name, now)
                if (lastTime == now){
                    // Nothing stored yet for this permission: record the start of tracking and finish without syncing.
                    preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,now).apply()
                    // Returning here ends the whole run, so permissions later in the list are not
                    // processed until the next run.
                    return Result.success()
                } else {
                    when (permission) {
                        Permissions.ACTIVITY -> {
                            // Timers are stored in milliseconds and lastTime in seconds. The
                            // default of eight hours is 28,800 s, so a lastTime of 1,000,000
                            // syncs only once now exceeds 1,028,800.
                            if ((lastTime + (preferences.getLong(ACTIVITY_TIMER, EIGHT_HOURS) / 1000)) < now) {
                                // Truncation is in UTC. A lastTime of 15:30 UTC gives a start of
                                // 00:00 UTC that day, so each fetch overlaps data already read
                                // earlier that day.
                                val truncatedTime = Instant.ofEpochSecond(lastTime).truncatedTo(ChronoUnit.DAYS)
                                var startTimeActivity: Date = Date.from(truncatedTime)
                                var endTimeActivity: Date = Date.from(Instant.now())
                                healthConnect.getActivity(connection,startTimeActivity, endTimeActivity, true)
                                // Storing the time after the fetch returns marks the start of the
                                // next interval. It is stored only if getActivity returns without
                                // throwing.
                                preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,Instant.now().epochSecond).apply()
                            }
                        }
                        Permissions.DAILY -> {
                            // DAILY, SLEEP, NUTRITION and BODY follow the same rule as ACTIVITY,
                            // each with its own timer key and fetch method.
                            if ((lastTime + (preferences.getLong(DAILY_TIMER, EIGHT_HOURS) / 1000)) < now) {
                                val truncatedTime = Instant.ofEpochSecond(lastTime).truncatedTo(ChronoUnit.DAYS)
                                var startTimeDaily: Date = Date.from(truncatedTime)
                                var endTimeDaily: Date = Date.from(Instant.now())
                                healthConnect.getDaily(connection, startTimeDaily, endTimeDaily, true)
                                preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,Instant.now().epochSecond).apply()
                            }
                        }
                        Permissions.SLEEP -> {
                            if ((lastTime + (preferences.getLong(SLEEP_TIMER, EIGHT_HOURS) / 1000)) < now) {
                                val truncatedTime = Instant.ofEpochSecond(lastTime).truncatedTo(ChronoUnit.DAYS)
                                var startTimeSleep: Date = Date.from(truncatedTime)
                                var endTimeSleep: Date = Date.from(Instant.now())
                                healthConnect.getSleep(connection, startTimeSleep, endTimeSleep, true)
                                preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,Instant.now().epochSecond).apply()
                            }
                        }
                        Permissions.NUTRITION -> {
                            if ((lastTime + (preferences.getLong(NUTRITION_TIMER, EIGHT_HOURS) / 1000)) < now) {
                                val truncatedTime = Instant.ofEpochSecond(lastTime).truncatedTo(ChronoUnit.DAYS)
                                var startTimeNutrition: Date = Date.from(truncatedTime)
                                var endTimeNutrition: Date = Date.from(Instant.now())
                                healthConnect.getNutrition(connection, startTimeNutrition, endTimeNutrition, true)
                                preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,Instant.now().epochSecond).apply()
                            }
                        }
                        Permissions.BODY -> {
                            if ((lastTime + (preferences.getLong(BODY_TIMER, EIGHT_HOURS) / 1000)) < now) {
                                val truncatedTime = Instant.ofEpochSecond(lastTime).truncatedTo(ChronoUnit.DAYS)
                                var startTimeBody: Date = Date.from(truncatedTime)
                                var endTimeBody: Date = Date.from(Instant.now())
                                healthConnect.getBody(connection, startTimeBody, endTimeBody, true)
                                preferences.edit().putLong(LAST_UPDATE + "." + permission.name.lowercase(Locale.ROOT) + "}." + connection.name,Instant.now().epochSecond).apply()
                            }
                        }
                        else -> return Result.success()
                    }
                }
            }

        }
        // Success is reported whether or not any permission was due for a sync.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The builder uses the channel ID "co.dalnorex.terra.notification", so that channel must
        // exist for the notification to appear on Android 8 and later.
        val notification = NotificationCompat.Builder(context, "co.dalnorex.terra.notification")
            .setContentTitle("Terra is requesting information from Health Connect")
            .setSmallIcon(R.drawable.terra_light)
            .build()
        // The notification ID is fixed, and 0 is passed as the foreground service type.
        return ForegroundInfo(100112, notification, 0)
    }

    companion object {
        const val TAG = "HCScheduler"
    }
}
