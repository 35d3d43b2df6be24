// Part of the Dalnorex API replacement (see ApiReplacement): turns the JSON the SDK sends from
// Health Connect into the payload data the API answers with.
package api

import co.dalnorex.terra.backend.models.*
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.NutritionData
import co.dalnorex.terra.healthconnect.models.SleepData
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.time.Instant

object Normalizer {
    val TYPES = listOf("activity", "body", "daily", "sleep", "nutrition", "menstruation")
    private val STAGES = listOf("unknown", "awake", "sleeping", "out_of_bed", "light", "deep", "rem")
    private val MEALS = listOf("unknown", "breakfast", "lunch", "dinner", "snack")
    private val gson = Gson()

    fun normalize(type: String, json: String): JsonArray = gson.toJsonTree(when (type) {
        "activity" -> gson.fromJson(json, Array<ActivityData>::class.java).map(::activity)
        "body" -> gson.fromJson(json, Array<BodyData>::class.java).map(::body)
        "daily" -> gson.fromJson(json, Array<DailyData>::class.java).map(::daily)
        "sleep" -> gson.fromJson(json, Array<SleepData>::class.java).map(::sleep)
        "nutrition" -> gson.fromJson(json, Array<NutritionData>::class.java).map(::nutrition)
        else -> throw IllegalArgumentException("Unsupported data type $type")
    }).asJsonArray

    private fun iso(milli: Long?) = milli?.let { Instant.ofEpochMilli(it).toString() }

    private fun uploadType(manual: Boolean) = if (manual) 2 else 1

    private fun List<Double>.averageOrNull() = takeIf { it.isNotEmpty() }?.average()

    private fun heartRate(hr: Set<HRSampleS>?, hrv: Set<HRVSampleS>?, min: Long?, avg: Long?, max: Long?, resting: Long?, avgHrv: Double?) =
        TerraHeartRateData(
            TerraHeartRateSummaryData(min_hr = min?.toDouble(), avg_hr = avg?.toDouble(), max_hr = max?.toDouble(),
                resting_hr = resting?.toDouble(), avg_hr_variability_rmssd = avgHrv),
            TerraHeartRateDetailedData(
                hr_samples = hr.orEmpty().map { HRSample(iso(it.timestampInMilli), it.hr.toDouble()) }.toSet(),
                hrv_samples_rmssd = hrv.orEmpty().map { HRVSampleRMSSD(iso(it.timestampInMilli), it.hrv) }.toSet()
            )
        )

    private fun daily(d: DailyData) = TerraDaily(
        metadata = TerraDailyMetaData(iso(d.startTimeMilli), iso(d.endTimeMilli), uploadType(d.manual).toLong()),
        heart_rate_data = heartRate(d.hr, d.hrv, d.minHr, d.avgHr, d.maxHr, d.restingHr, d.avgHrv),
        active_durations_data = TerraActiveDurationsData(activity_seconds = d.activityMilliSeconds?.div(1000.0)),
        distance_data = TerraDailyDistanceData(
            floors_climbed = d.floorsClimbed, elevation = TerraElevationData(d.elevationGainedM),
            distance_meters = d.distanceM, steps = d.steps?.toDouble(), swimming = TerraSwimmingData(num_strokes = d.swimStrokes?.toDouble()),
            detailed = TerraDistanceDetailedData(step_samples = d.stepSamples.map { StepSample(it.steps.toDouble(), iso(it.timestampInMilli)) }.toSet())
        ),
        calories_data = TerraCaloriesData(net_activity_calories = d.activeEnergyBurnt, BMR_calories = d.basalEnergyBurnt,
            total_burned_calories = d.totalEnergyBurnt)
    )

    private fun activity(a: ActivityData): TerraActivity {
        val route = a.location.sortedBy { it.timestampInMilli }
        val watts = a.power.mapNotNull { it.watt }
        return TerraActivity(
            metadata = TerraActivityMetaData(name = a.activityType, start_time = iso(a.startTimeMilli), end_time = iso(a.endTimeMilli),
                upload_type = uploadType(a.manual)),
            heart_rate_data = heartRate(a.hr, a.hrv, a.minHr, a.avgHr, a.maxHr, a.restingHr, a.avgHrv),
            active_durations_data = TerraActiveDurationsData(activity_seconds = a.activityMilliSeconds?.div(1000.0)),
            calories_data = TerraCaloriesData(net_activity_calories = a.activeEnergyBurnt, BMR_calories = a.bmrCalories,
                total_burned_calories = a.totalEnergyBurnt),
            distance_data = TerraDistanceData(
                TerraDistanceSummaryData(floors_climbed = a.floorsClimbed, elevation = TerraElevationData(a.elevationGainedM),
                    distance_meters = a.distanceM, steps = a.steps?.toDouble()),
                TerraDistanceDetailedData(elevation_samples = a.elevation.map { ElevationSample(it.elevationM, iso(it.timestampInMilli)) }.toSet())
            ),
            position_data = TerraPositionData(
                start_pos_lat_lng_deg = route.firstOrNull()?.let { listOf(it.latitude, it.longitude) }.orEmpty(),
                position_samples = route.map { PositionSample(timestamp = iso(it.timestampInMilli), coords_lat_lng_deg = listOfNotNull(it.latitude, it.longitude)) }.toSet(),
                end_pos_lat_lng_deg = route.lastOrNull()?.let { listOf(it.latitude, it.longitude) }.orEmpty()
            ),
            movement_data = TerraMovementData(avg_speed_meters_per_second = a.avgSpeed, max_speed_meters_per_second = a.maxSpeed,
                avg_cadence_rpm = a.cadence.mapNotNull { it.cadence }.averageOrNull(),
                cadence_samples = a.cadence.map { CadenceSample(iso(it.timestampInMilli), it.cadence) }.toSet(),
                speed_samples = a.speed.orEmpty().map { SpeedSample(iso(it.timestampInMilli), it.speed?.toString()) }.toSet()),
            power_data = TerraPowerData(watts.averageOrNull(), a.power.map { PowerSample(it.watt, iso(it.timestampInMilli)) }.toSet(), watts.maxOrNull())
        )
    }

    private fun body(b: BodyData): TerraBody {
        val times = (b.weightInKg.orEmpty().map { it.timestampInMilli } + b.heightInM.orEmpty().map { it.timestampInMilli } +
            b.bodyFat.orEmpty().map { it.timestampInMilli } + b.boneMass.orEmpty().map { it.timestampInMilli } +
            b.leanBodyMass.orEmpty().map { it.timestampInMilli }).toSortedSet()
        return TerraBody(
            metadata = TerraBodyMetaData(iso(b.startTimeInMilli), iso(b.endTimeInMilli)),
            measurements_data = TerraMeasurementsData(times.map { t ->
                MeasurementDataSample(iso(t),
                    weight_kg = b.weightInKg?.firstOrNull { it.timestampInMilli == t }?.weight,
                    height_cm = b.heightInM?.firstOrNull { it.timestampInMilli == t }?.height?.times(100),
                    bodyfat_percentage = b.bodyFat?.firstOrNull { it.timestampInMilli == t }?.bodyFat,
                    bone_mass_g = b.boneMass?.firstOrNull { it.timestampInMilli == t }?.boneMass?.times(1000),
                    lean_mass_g = b.leanBodyMass?.firstOrNull { it.timestampInMilli == t }?.leanBodyMass?.times(1000))
            }.toSet()),
            heart_data = TerraBodyHeartData(heart_rate_data = heartRate(b.hr, b.hrv, null, null, null, null, null)),
            oxygen_data = TerraOxygenData(
                saturation_samples = b.spo2.map { OxygenSaturationSample(iso(it.timestampInMilli), it.Spo2Percentage) }.toSet(),
                vo2_samples = b.vo2MaxSeries.orEmpty().map { Vo2MaxSample(iso(it.timestampInMilli), it.vo2Max) }.toSet()
            ),
            blood_pressure_data = TerraBloodPressureData(b.bloodPressure.orEmpty().map { BloodPressureSample(iso(it.timestampInMilli), it.systolic, it.diastolic) }.toSet()),
            glucose_data = TerraGlucoseData(b.bloodGlucose.orEmpty().map { GlucoseDataSample(iso(it.timestampInMilli), it.bloodGlucodeLevel) }.toSet()),
            temperature_data = TerraTemperatureData(body_temperature_celsius = b.bodyTemperature.orEmpty().map { TemperatureSample(it.temperature, iso(it.timestampInMilli)) }.toSet())
        )
    }

    private fun sleep(s: SleepData): TerraSleep {
        fun seconds(vararg stages: String) =
            s.sleepSamples.filter { it.stage in stages }.sumOf { it.endTimestampInMilli - it.startTimestampInMilli } / 1000.0
        return TerraSleep(
            metadata = TerraSleepMetaData(end_time = iso(s.endTimeInMilli), start_time = iso(s.startTimeInMilli), upload_type = uploadType(s.manual)),
            sleep_durations_data = TerraSleepDurationData(
                asleep = TerraAsleepDurationData(duration_deep_sleep_state_seconds = seconds("deep"), duration_REM_sleep_state_seconds = seconds("rem"),
                    duration_asleep_state_seconds = seconds("sleeping", "light", "deep", "rem"), duration_light_sleep_state_seconds = seconds("light")),
                awake = TerraAwakeDurationsData(duration_awake_state_seconds = seconds("awake")),
                other = TerraOtherDurationsData(duration_in_bed_seconds = (s.endTimeInMilli - s.startTimeInMilli) / 1000.0),
                hypnogram_samples = s.sleepSamples.sortedBy { it.startTimestampInMilli }.map { HypnogramSample(iso(it.startTimestampInMilli), STAGES.indexOf(it.stage)) }.toSet()
            ),
            heart_rate_data = heartRate(s.hr, s.hrv, s.minHr, s.avgHr, s.maxHr, null, s.avgHrv),
            respiration_data = TerraRespirationData(
                breaths_data = TerraBreathsData(samples = s.respiratoryData.map { BreathSample(iso(it.timestampInMilli), it.breathPerMin) }.toSet(),
                    avg_breaths_per_min = s.respiratoryData.map { it.breathPerMin }.averageOrNull()),
                oxygen_saturation_data = TerraOxygenSaturationData(samples = s.spo2.map { SPO2Sample(iso(it.timestampInMilli), it.Spo2Percentage) }.toSet())
            )
        )
    }

    private fun nutrition(n: NutritionData) = TerraNutrition(
        meals = n.meals.map { m ->
            TerraMealsData(name = m.title, timestamp = iso(m.timestampInMilli), type = MEALS.indexOf(m.mealType),
                macros = TerraMacrosData(calories = m.caloriesInKcal, protein_g = m.proteinInGrams, carbohydrates_g = m.carbsInGrams,
                    fat_g = m.totalFatInGrams, fiber_g = m.dietaryFiberInGrams, sugar_g = m.sugarInGrams))
        }.toSet(),
        metadata = TerraNutritionMetaData(iso(n.startTimeInMilli), iso(n.endTimeInMilli)),
        summary = TerraNutritionSummary(water = n.fluidInMilligram,
            macros = TerraMacrosData(calories = n.caloriesInKcal, protein_g = n.proteinInGram, carbohydrates_g = n.carbsInGram,
                fat_g = n.totalFatInGram, fiber_g = n.dietaryFiberInGram, sugar_g = n.sugarInGram))
    )
}
