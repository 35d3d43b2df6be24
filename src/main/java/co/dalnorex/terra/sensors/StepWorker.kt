/*
 * Takes one reading from the step-counter sensor per run and turns it into a step delta. doWork
 * registers the worker as listener and suspends until onSensorChanged completes the deferred, then
 * unregisters. Shared preferences keep the last counter value and update time; a first reading, or
 * one not above the stored value, only resets that baseline, while a higher one sends the
 * difference to Terra.updateHandler.
 */
package co.dalnorex.terra.sensors

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CompletableDeferred

import co.dalnorex.terra.LAST_STEPS_UPDATE
import co.dalnorex.terra.LAST_STEPS_VALUE
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.TerraData
import co.dalnorex.terra.models.Update

import java.time.Instant

class StepWorker(private val context: Context, private val params: WorkerParameters) : CoroutineWorker(
    context, params), SensorEventListener {

    companion object {
        const val TAG = "StepWorker"
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val prefs: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    // Completed by the first reading: a run takes one reading, and its listener ends with it.
    private val reading = CompletableDeferred<Unit>()

    override suspend fun doWork(): Result {
        // If registration fails, the run still reports success without any reading.
        if (!sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST)) return Result.success()
        try {
            reading.await()
        } finally {
            // Unregistering in finally also covers the worker being cancelled while it waits.
            sensorManager.unregisterListener(this)
        }
        return Result.success()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, accuracy.toString())
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            val lastSteps = prefs.getLong(LAST_STEPS_VALUE, 0L)
            val steps = it.values.firstOrNull() ?: return
            // Zero means no stored baseline, and a counter at or below the baseline, as after the
            // counter restarts, replaces it without sending an update.
            if (lastSteps == 0L || steps <= lastSteps) {
                prefs.edit().putLong(LAST_STEPS_VALUE, steps.toLong()).apply()
                prefs.edit().putLong(LAST_STEPS_UPDATE, Instant.now().toEpochMilli()).apply()
                reading.complete(Unit)
                return
            }
            // Falls back to the current time when no update time is stored.
            val lastUpdated = Instant.ofEpochMilli(prefs.getLong(LAST_STEPS_UPDATE, Instant.now().toEpochMilli()))

            // Convert the event's elapsed-realtime timestamp (nanoseconds since boot) to wall-clock time
            val correctTimestamp = Instant.ofEpochMilli(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() / 1_000_000L) + (it.timestamp / 1_000_000L))

            // With a baseline of 1200 and a reading of 1250, the update carries 50.0 steps.
            val data = arrayListOf(TerraData(value = (steps - lastSteps).toDouble(), timestamp = correctTimestamp))
            prefs.edit().putLong(LAST_STEPS_UPDATE, Instant.now().toEpochMilli()).apply()
            prefs.edit().putLong(LAST_STEPS_VALUE, steps.toLong()).apply()
            // The update spans from the previous update time to this reading, and nothing is sent
            // when no handler is set.
            Terra.updateHandler?.invoke(DataTypes.STEPS, Update(lastUpdated, data))
            // A baseline or a delta ends the run, and doWork unregisters the listener too.
            sensorManager.unregisterListener(this)
            reading.complete(Unit)
        }
    }

}
