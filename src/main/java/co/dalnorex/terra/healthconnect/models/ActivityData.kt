/*
 * Holds one activity as a mutable record: its start and end times, sets of samples for each
 * metric, and optional summary figures such as heart rate, speed, pace, distance and energy.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * When tz is not passed, it is computed by getTimeZone() each time an instance is built, and
 * manual defaults to false. The sample collections are Sets, so equal samples collapse into one.
 * Of the sample sets, only speed may be null, and every summary figure is nullable.
 */
data class ActivityData(
    var startTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,
    var endTimeMilli: Long,
    var hr: Set<HRSampleS>,
    var hrv: Set<HRVSampleS>,
    var activityType: String,
    var location: Set<LocationSampleS>,
    var power: Set<PowerSampleS>,
    var cadence: Set<CadenceSampleS>,
    var oxygenSat: Set<Spo2SampleS>,
    var elevation: Set<ElevationSampleS>,
    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,
    var avgHrv: Double?,
    var activityMilliSeconds: Long?,
    var activeEnergyBurnt: Double?,
    var bmrCalories: Double?,
    var distanceM: Double?,
    var avgSpeed: Double?,
    var minSpeed: Double?,
    var maxSpeed: Double?,
    var speed: Set<SpeedSampleS>?,
    var minPace: Double?,
    var avgPace: Double?,
    var maxPace: Double?,
    var elevationGainedM: Double?,
    var floorsClimbed: Double?,
    var steps: Long?,
    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?
)
