/*
 * Groups nullable averages and maxima for speed, pace, cadence, velocity and torque, each
 * defaulting to null, with sets of cadence and speed samples.
 */
package co.dalnorex.terra.backend.models

data class TerraMovementData (
    var normalized_speed_meters_per_second:Double? = null,
    var avg_torque_newton_meters:Double? = null,
    var avg_pace_minutes_per_kilometer:Double? = null,
    var max_pace_minutes_per_kilometer:Double? = null,
    var max_speed_meters_per_second:Double? = null,
    var avg_cadence_rpm:Double? = null,
    var max_cadence_rpm:Double? = null,
    var avg_velocity_meters_per_second:Double? = null,
    var max_torque_newton_meters:Double? = null,
    var avg_speed_meters_per_second:Double? = null,
    var max_velocity_meters_per_second:Double? = null,
    var cadence_samples:Set<CadenceSample>? = setOf(),
    var speed_samples:Set<SpeedSample>? = setOf()
)
