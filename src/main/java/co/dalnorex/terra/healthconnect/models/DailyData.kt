/*
 * Holds one time window of health readings, from startTimeMilli to endTimeMilli, pairing raw
 * sample sets with nullable summary figures.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

data class DailyData(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,

    var hr: Set<HRSampleS>,
    var hrv: Set<HRVSampleS>,
    var floorClimbedSamples: Set<FloorClimbedSampleS>,
    var stepSamples: Set<StepSamplesS>,
    var spo2: Set<Spo2SampleS>,


    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,
    var avgHrv: Double?,
    var activityMilliSeconds: Long?,
    var activeEnergyBurnt: Double?,
    var basalEnergyBurnt: Double?,
    var distanceM: Double?,
    var elevationGainedM: Double?,
    var floorsClimbed: Double?,
    var steps: Long?,
    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?,
)
