/*
 * Groups the body readings for one time window into a single mutable record, with each metric held
 * as a set of timestamped samples.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * The default for tz calls getTimeZone() each time the class is built without a tz; spo2 is the
 * only set that can't be null, so pass an empty set when there are no readings.
 */
data class BodyData(
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,

    var tz: Int = getTimeZone(),
    var manual: Boolean = false,

    // Measurements
    var heightInM: Set<HeightSampleS>?,
    var weightInKg: Set<WeightSampleS>?,

    var vo2MaxSeries: Set<VO2SampleS>?,

    var bodyFat: Set<BodyFatSampleS>?,
    var hrv: Set<HRVSampleS>?,
    var hr: Set<HRSampleS>?,
    var bmr: Set<BMRSampleS>?,
    var spo2: Set<Spo2SampleS>,

    // Other metrics
    var bloodGlucose: Set<BloodGlucoseSampleS>?,
    var bloodPressure: Set<BloodPressureSampleS>?,
    var bodyTemperature: Set<BodyTemperatureS>?,

    // Additional records
    var boneMass: Set<BoneMassSampleS>?,
    var leanBodyMass: Set<LeanBodySampleS>?


)
