/*
 * Groups one sleep session's millisecond time span with its SpO2, heart rate, HRV, breathing and
 * stage samples; the sets drop identical duplicate samples.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

data class SleepData (
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,
    var spo2: Set<Spo2SampleS>,
    var hr: Set<HRSampleS>,
    var hrv: Set<HRVSampleS>,
    var sleepSamples: Set<SleepSampleS>,
    var avgHr: Long?,
    var minHr: Long?,
    var maxHr: Long?,
    var avgHrv: Double?,
    var respiratoryData: Set<BreathSampleS>
)
