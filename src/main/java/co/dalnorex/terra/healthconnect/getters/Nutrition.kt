/*
 * Reads a user's nutrition and hydration data from Health Connect over a range of whole days and
 * turns it into one JSON summary per day. getNutrition runs as a coroutine started from the shared
 * HealthConnect object. It widens the requested millisecond bounds out to day edges, fetches
 * per-day aggregate totals and the individual nutrition records, then walks the range in
 * 86400-second steps, pairing each day with its aggregate bucket and the meals inside it. The JSON
 * either goes straight back through the callback, or is passed to HealthConnect.postDataToTerra
 * with a fresh id, and that id goes back instead. mealTypeConverter turns each record's integer
 * meal type into the label stored on its meal.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.Meals
import co.dalnorex.terra.healthconnect.models.NutritionData
import com.google.gson.Gson
import kotlinx.coroutines.launch
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Holds the Health Connect client that the reads go through, the devId forwarded when posting, and
 * the HealthConnect instance whose scope launches the work and which posts the JSON.
 */
class Nutrition(private val healthConnectClient: HealthConnectClient, private val devId: String, private val healthConnect: HealthConnect) {

    /**
     * A single Gson instance, reused to serialise the result of every call.
     */
    private val gson = Gson()
    /**
     * Offset in seconds, since it is passed to ZoneOffset.ofTotalSeconds; it is read once when the
     * object is built, so every later call uses the offset in effect at that moment.
     */
    private val timezone: Int = getTimeZone()



    /**
     * Returns the launched Job at once; the reads, the per-day grouping and the callback all
     * happen later on the coroutine. Every path that reaches the end reports success as true and
     * error as null, and the message is the JSON, or the generated id when toWebhook is set.
     */
    fun getNutrition(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (success: Boolean, message: String?, error: TerraError?) -> Unit) = healthConnect.launch {
        // mutableSetOf keeps insertion order, so the days serialise in ascending time order, and
        // meals equal by equals collapse into one entry.
        val nutritionList: MutableSet<NutritionData> = mutableSetOf()
        val mealsList: MutableSet<Meals> = mutableSetOf()

        // An empty origin set applies no source filter, so the platform package name reads records
        // from every app, while any other name limits the reads to that one app.
        val origin = if (packageName != "com.google.android.apps.healthdata") {
            setOf(DataOrigin(packageName))
        } else {
            setOf()
        }

        // The atOffset/toInstant round trip leaves the instant unchanged, so start is the UTC
        // midnight of startDate moved back by the offset. Example: startDate 100000000 ms (100000
        // s) truncates to 86400 s, and with timezone 3600 start becomes 82800 s.
        val start = Instant.ofEpochMilli(startDate).truncatedTo(
            ChronoUnit.DAYS).atOffset(
            ZoneOffset.ofTotalSeconds(timezone)).toInstant().minusSeconds(timezone.toLong())
        // Same rule, plus one full day, so the range ends just after endDate's day. With endDate
        // 100000000 ms and timezone 3600, end is 86400 + 86400 - 3600 = 169200 s.
        val end = Instant.ofEpochMilli(endDate).truncatedTo(
            ChronoUnit.DAYS).atOffset(
            ZoneOffset.ofTotalSeconds(timezone)).toInstant().plusSeconds(86400).minusSeconds(
            timezone.toLong())

        // Only fails if endDate's day falls before startDate's day; the IllegalArgumentException
        // is thrown inside the coroutine, and no read, post or callback after this point runs.
        require(start.isBefore(end)) { "end time needs be after start time" }
        val timeRangeFilter = TimeRangeFilter.between(
            start,
            end
        )
        // Each total read later in the loop comes out of these results by its metric key, and a
        // key that is absent from a bucket's result yields null for that field.
        val requestAgg = HealthConnect.readAggregateDataByDay(
            healthConnectClient,
            setOf(
                NutritionRecord.CAFFEINE_TOTAL,
                NutritionRecord.CHLORIDE_TOTAL,
                NutritionRecord.CHROMIUM_TOTAL,
                NutritionRecord.CALCIUM_TOTAL,
                NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                NutritionRecord.CHOLESTEROL_TOTAL,
                NutritionRecord.ENERGY_TOTAL,
                NutritionRecord.COPPER_TOTAL,
                NutritionRecord.DIETARY_FIBER_TOTAL,
                NutritionRecord.PROTEIN_TOTAL,
                NutritionRecord.ENERGY_FROM_FAT_TOTAL,
                NutritionRecord.IODINE_TOTAL,
                NutritionRecord.IRON_TOTAL,
                NutritionRecord.MAGNESIUM_TOTAL,
                NutritionRecord.MANGANESE_TOTAL,
                NutritionRecord.MOLYBDENUM_TOTAL,
                NutritionRecord.MONOUNSATURATED_FAT_TOTAL,
                NutritionRecord.NIACIN_TOTAL,
                NutritionRecord.PHOSPHORUS_TOTAL,
                NutritionRecord.POLYUNSATURATED_FAT_TOTAL,
                NutritionRecord.RIBOFLAVIN_TOTAL,
                NutritionRecord.SATURATED_FAT_TOTAL,
                NutritionRecord.POTASSIUM_TOTAL,
                NutritionRecord.SELENIUM_TOTAL,
                NutritionRecord.THIAMIN_TOTAL,
                NutritionRecord.SODIUM_TOTAL,
                NutritionRecord.TOTAL_FAT_TOTAL,
                NutritionRecord.TRANS_FAT_TOTAL,
                NutritionRecord.VITAMIN_A_TOTAL,
                NutritionRecord.VITAMIN_B6_TOTAL,
                NutritionRecord.VITAMIN_B12_TOTAL,
                NutritionRecord.VITAMIN_D_TOTAL,
                NutritionRecord.VITAMIN_E_TOTAL,
                NutritionRecord.VITAMIN_K_TOTAL,
                NutritionRecord.ZINC_TOTAL,
                NutritionRecord.SUGAR_TOTAL,
                NutritionRecord.BIOTIN_TOTAL,
                NutritionRecord.FOLIC_ACID_TOTAL,
                NutritionRecord.FOLATE_TOTAL,
                NutritionRecord.PANTOTHENIC_ACID_TOTAL,
                HydrationRecord.VOLUME_TOTAL
            ),
            timeRangeFilter,
            origin
        )

        // Uses the same time filter and origin set as the aggregate request, so the meals cover
        // the same days and sources as the totals. Every emitted page's records are added, not
        // just the first.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(NutritionRecord::class, timeRangeFilter, origin)).collect {


                it.records.forEach {
                    // One meal per record, stamped with the record's start time; any nutrient the
                    // record leaves unset stays null rather than zero.
                    mealsList.add(
                        Meals(
                            timestampInMilli = it.startTime.toEpochMilli(),
                            title = it.name,
                            proteinInGrams = it.protein?.inGrams,
                            caffeineInMilligrams = it.caffeine?.inGrams,
                            calciumInMilligrams = it.calcium?.inGrams,
                            caloriesInKcal = it.energy?.inKilocalories,
                            carbsInGrams = it.totalCarbohydrate?.inGrams,
                            cholesterolInMilligrams = it.cholesterol?.inGrams,
                            dietaryFiberInGrams = it.dietaryFiber?.inGrams,
                            energyInJoules = it.energy?.inKilocalories,
                            energyFromFatInKcal = it.energyFromFat?.inKilocalories,
                            ironInMilligrams = it.iron?.inGrams,
                            magnesiumInMilligrams = it.magnesium?.inGrams,
                            manganeseInMilligrams = it.manganese?.inGrams,
                            molybdenumInMicrograms = it.molybdenum?.inGrams,
                            monounsaturatedFatInGrams = it.monounsaturatedFat?.inGrams,
                            niacinInMilligrams = it.niacin?.inGrams,
                            phosphorusInMilligrams = it.phosphorus?.inGrams,
                            polyunsaturatedFatInGrams = it.polyunsaturatedFat?.inGrams,
                            potassiumInMilligrams = it.potassium?.inGrams,
                            riboflavinInMilligrams = it.riboflavin?.inGrams,
                            saturatedFatInGrams = it.saturatedFat?.inGrams,
                            seleniumInMicrograms = it.selenium?.inGrams,
                            sodiumInMilligrams = it.sodium?.inGrams,
                            thiaminInMilligrams = it.thiamin?.inGrams,
                            totalFatInGrams = it.totalFat?.inGrams,
                            transFatInGrams = it.transFat?.inGrams,
                            vitaminAInMicrograms = it.vitaminA?.inGrams,
                            vitaminB12InMicrograms = it.vitaminB12?.inGrams,
                            vitaminB6InMilligrams = it.vitaminB6?.inGrams,
                            vitaminCInMilligrams = it.vitaminC?.inGrams,
                            vitaminDInMicrograms = it.vitaminD?.inGrams,
                            vitaminEInMilligrams = it.vitaminE?.inGrams,
                            vitaminKInMicrograms = it.vitaminK?.inGrams,
                            zincInMilligrams = it.zinc?.inGrams,
                            sugarInGrams = it.sugar?.inGrams,
                            biotinInMicrograms = it.biotin?.inGrams,
                            folateInMicrograms = it.folate?.inGrams,
                            folicAcid = it.folicAcid?.inGrams,
                            chlorideInMilligrams = it.chloride?.inGrams,
                            iodineInMicrograms = it.iodine?.inGrams,
                            chromiumInMicrograms = it.chromium?.inGrams,
                            copperInMicrograms = it.copper?.inGrams,
                            mealType = mealTypeConverter(it.mealType)

                        )
                    )
                }
            }

        // Seconds per day; it is multiplied by 1000 below wherever it is compared with millisecond
        // timestamps.
        val chunk = 86400

        // One summary per day of the requested range
        for (time in (start.epochSecond until end.epochSecond).step(chunk.toLong())){
            // A bucket is used only if its start second equals this day's start exactly; a day
            // without such a bucket gets a null aggregate and therefore null totals. With the
            // values above, the only loop value is 82800, because the range stops before 169200.
            val aggregate = requestAgg.filter { it.startTime.epochSecond == time }.firstOrNull()?.result
            // Half-open window in milliseconds: for time 82800 it keeps meals from 82800000 up to
            // but not including 169200000, so a meal exactly on a boundary belongs to the later
            // day.
            val meals = setOf(*mealsList.filter { it.timestampInMilli >= time * 1000 && it.timestampInMilli < (time + chunk) * 1000
            }.toTypedArray())

            // Every day in the range adds an entry, even one with no meals and no aggregate, so
            // the output has one element per day.
            nutritionList += NutritionData(
                startTimeInMilli = time * 1000,
                endTimeInMilli =  (time + chunk) * 1000,
                meals = meals,
                proteinInGram = aggregate?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                cholesterolInMilligram = aggregate?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                calciumInMilligram = aggregate?.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                caffeineInMilligram = aggregate?.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                chlorideInMilligram = aggregate?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                chromiumInMilligram = aggregate?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                caloriesInKcal = aggregate?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                carbsInGram = aggregate?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                copperInMilligram = aggregate?.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                dietaryFiberInGram = aggregate?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                energyInJoule = aggregate?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                energyFromFatInKcal = aggregate?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                iodineInMilligram = aggregate?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                ironInMilligram = aggregate?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                magnesiumInMilligram = aggregate?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                manganeseInMilligram = aggregate?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                molybdenumInMicrogram = aggregate?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                monounsaturatedFatInGram = aggregate?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                niacinInMilligram = aggregate?.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                phosphorusInMilligram = aggregate?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                polyunsaturatedFabInGram = aggregate?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                potassiumInMilligram = aggregate?.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                riboflavinInMilligram = aggregate?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                saturatedFatInGram = aggregate?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                seleniumInMicrogram = aggregate?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                sodiumInMilligram = aggregate?.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                thiaminInMilligram = aggregate?.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                totalFatInGram = aggregate?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                transFatInGram = aggregate?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                vitaminAInMicrogram = aggregate?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                vitaminB12InMicrogram = aggregate?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                vitaminB6InMilligram = aggregate?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                vitaminCInMilligram = aggregate?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                vitaminDInMicrogram = aggregate?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                vitaminEInMilligram = aggregate?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                vitaminKInMicrogram = aggregate?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                zincInMilligram = aggregate?.get(NutritionRecord.ZINC_TOTAL)?.inGrams,
                sugarInGram = aggregate?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                biotinInMilligram = aggregate?.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                folicAcidInMilligram = aggregate?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                folateInMilligram = aggregate?.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                // Volume converted to millilitres
                fluidInMilligram = aggregate?.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                chlorideIniodineInMilligram = aggregate?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams
            )
        }

        // The set is serialised as a JSON array in the insertion order kept above.
        val json = gson.toJson(nutritionList)

        if (!toWebhook) {
            callback(true,json,null)
        } else {
            // A random id is created on every webhook call; it is passed to postDataToTerra as the
            // user argument and handed to the callback in place of the JSON.
            val user = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(json,"nutrition", devId, packageName, user, triggeredByScheduler)
            callback(true,user,null)
        }
    }

    companion object {
        /**
         * Maps Health Connect's integer meal-type constants to the lower-case labels stored on
         * each meal; any value outside the five listed constants yields "unknown", the same label
         * MEAL_TYPE_UNKNOWN gets.
         */
        fun mealTypeConverter(mealType: Int): String {
            return when (mealType) {
                MealType.MEAL_TYPE_UNKNOWN -> "unknown"
                MealType.MEAL_TYPE_BREAKFAST -> "breakfast"
                MealType.MEAL_TYPE_LUNCH -> "lunch"
                MealType.MEAL_TYPE_DINNER -> "dinner"
                MealType.MEAL_TYPE_SNACK -> "snack"
                else -> "unknown"
            }
        }
    }
}
