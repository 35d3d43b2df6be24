package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.Meals
import co.dalnorex.terra.healthconnect.models.NutritionData
import com.google.gson.Gson
import kotlinx.coroutines.launch
import t3.j0_2
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

class Nutrition(private val healthConnectClient: b3.a_2, private val devId: String, private val healthConnect: HealthConnect) {

    private val gson = Gson()
    /**
     * Read once, when the object is built, as an offset in seconds. A later offset change, such as
     * daylight saving, is not picked up. ZoneOffset.ofTotalSeconds throws for values beyond ±18
     * hours.
     */
    private val timezone: Int = getTimeZone()



    /**
     * Returns the launched Job. Results and success arrive only through the callback, which runs
     * inside the coroutine. An exception thrown before the callback means it is never called.
     */
    fun getNutrition(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (success: Boolean, message: String?, error: TerraError?) -> Unit) = healthConnect.launch {
        val nutritionList: MutableSet<NutritionData> = mutableSetOf()
        val mealsList: MutableSet<Meals> = mutableSetOf()

        // The platform's own package name leads to an empty origin set. Any other name leads to a
        // one-entry set built from that name.
        val origin = if (packageName != "com.google.android.apps.healthdata") {
            setOf(u3.a_2(packageName))
        } else {
            setOf()
        }

        // Truncation cuts to the UTC day; atOffset(...).toInstant() keeps the same instant, so
        // only minusSeconds moves it. Example: startDate 90,000,000 ms with timezone 3600 gives
        // 86,400 s, then start = 82,800 s, local midnight.
        val start = Instant.ofEpochMilli(startDate).truncatedTo(
            ChronoUnit.DAYS).atOffset(
            ZoneOffset.ofTotalSeconds(timezone)).toInstant().minusSeconds(timezone.toLong())
        // Adds one day so the end date's own day is included. Example: endDate 90,000,000 ms with
        // timezone 3600 gives 86,400 + 86,400 − 3,600 = 169,200 s, one day after start.
        val end = Instant.ofEpochMilli(endDate).truncatedTo(
            ChronoUnit.DAYS).atOffset(
            ZoneOffset.ofTotalSeconds(timezone)).toInstant().plusSeconds(86400).minusSeconds(
            timezone.toLong())

        // Fails only when endDate falls on an earlier UTC day than startDate. The exception is
        // thrown inside the launched coroutine, so the callback is not called.
        require(start.isBefore(end)) { "end time needs be after start time" }
        val timeRangeFilter = x3.a_2(
            start,
            end
        )
        val requestAgg = HealthConnect.readAggregateDataByDay(
            healthConnectClient,
            setOf(
                j0_2.c0,
                j0_2.d0,
                j0_2.e0,
                j0_2.f0,
                j0_2.h0,
                j0_2.i0,
                j0_2.g0,
                j0_2.j0,
                j0_2.k0,
                j0_2.l0,
                j0_2.m0,
                j0_2.n0,
                j0_2.o0,
                j0_2.p0,
                j0_2.q0,
                j0_2.r0,
                j0_2.s0,
                j0_2.t0,
                j0_2.u0,
                j0_2.v0,
                j0_2.w0,
                j0_2.y0,
                j0_2.z0,
                j0_2.x0,
                j0_2.A0,
                j0_2.C0,
                j0_2.B0,
                j0_2.D0,
                j0_2.E0,
                j0_2.F0,
                j0_2.H0,
                j0_2.G0,
                j0_2.J0,
                j0_2.K0,
                j0_2.L0,
                j0_2.M0,
                j0_2.N0,
                j0_2.O0,
                j0_2.P0,
                j0_2.Q0,
                j0_2.R0,
                t3.a0_2.h
            ),
            timeRangeFilter,
            origin
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, v3.d_2(j0_2::class, timeRangeFilter, origin)).collect {


                it.a.forEach {
                    mealsList.add(
                        Meals(
                            timestampInMilli = it.a.toEpochMilli(),
                            title = it.V,
                            proteinInGrams = it.l?.b(),
                            caffeineInMilligrams = it.j?.b(),
                            calciumInMilligrams = it.f?.b(),
                            caloriesInKcal = it.g?.b(),
                            carbsInGrams = it.h?.b(),
                            cholesterolInMilligrams = it.i?.b(),
                            dietaryFiberInGrams = it.k?.b(),
                            energyInJoules = it.m?.b(),
                            energyFromFatInKcal = it.n?.b(),
                            ironInMilligrams = it.p?.b(),
                            magnesiumInMilligrams = it.q?.b(),
                            manganeseInMilligrams = it.r?.b(),
                            molybdenumInMicrograms = it.s?.b(),
                            monounsaturatedFatInGrams = it.t?.b(),
                            niacinInMilligrams = it.u?.b(),
                            phosphorusInMilligrams = it.v?.b(),
                            polyunsaturatedFatInGrams = it.w?.b(),
                            potassiumInMilligrams = it.x?.b(),
                            riboflavinInMilligrams = it.y?.b(),
                            saturatedFatInGrams = it.z?.b(),
                            seleniumInMicrograms = it.A?.b(),
                            sodiumInMilligrams = it.B?.b(),
                            thiaminInMilligrams = it.C?.b(),
                            totalFatInGrams = it.D?.b(),
                            transFatInGrams = it.E?.b(),
                            vitaminAInMicrograms = it.F?.b(),
                            vitaminB12InMicrograms = it.G?.b(),
                            vitaminB6InMilligrams = it.H?.b(),
                            vitaminCInMilligrams = it.I?.b(),
                            vitaminDInMicrograms = it.J?.b(),
                            vitaminEInMilligrams = it.K?.b(),
                            vitaminKInMicrograms = it.L?.b(),
                            zincInMilligrams = it.M?.b(),
                            sugarInGrams = it.N?.b(),
                            biotinInMicrograms = it.O?.b(),
                            folateInMicrograms = it.P?.b(),
                            folicAcid = it.Q?.b(),
                            chlorideInMilligrams = it.R?.b(),
                            iodineInMicrograms = it.S?.b(),
                            chromiumInMicrograms = it.T?.b(),
                            copperInMicrograms = it.U?.b(),
                            mealType = mealTypeConverter(it.W)

                        )
                    )
                }
            }

        // One day in seconds. The loop times must equal the bucket start seconds in requestAgg,
        // because matching below uses exact equality.
        val chunk = 86400

        // One summary per day of the requested range
        for (time in (start.epochSecond until end.epochSecond).step(chunk.toLong())){
            // A day with no matching bucket still produces an entry, with every aggregate field
            // null.
            val aggregate = requestAgg.filter { it.b.epochSecond == time }.firstOrNull()?.a
            // The window is half-open, [time, time + chunk) in milliseconds. A meal exactly on a
            // day boundary belongs only to the later day.
            val meals = setOf(*mealsList.filter { it.timestampInMilli >= time * 1000 && it.timestampInMilli < (time + chunk) * 1000
            }.toTypedArray())

            nutritionList += NutritionData(
                startTimeInMilli = time * 1000,
                endTimeInMilli =  (time + chunk) * 1000,
                meals = meals,
                proteinInGram = aggregate?.a(j0_2.l0)?.b(),
                cholesterolInMilligram = aggregate?.a(j0_2.i0)?.b(),
                calciumInMilligram = aggregate?.a(j0_2.f0)?.b(),
                caffeineInMilligram = aggregate?.a(j0_2.c0)?.b(),
                chlorideInMilligram = aggregate?.a(j0_2.d0)?.b(),
                chromiumInMilligram = aggregate?.a(j0_2.e0)?.b(),
                caloriesInKcal = aggregate?.a(j0_2.g0)?.b(),
                carbsInGram = aggregate?.a(j0_2.h0)?.b(),
                copperInMilligram = aggregate?.a(j0_2.j0)?.b(),
                dietaryFiberInGram = aggregate?.a(j0_2.k0)?.b(),
                energyInJoule = aggregate?.a(j0_2.m0)?.b(),
                energyFromFatInKcal = aggregate?.a(j0_2.n0)?.b(),
                iodineInMilligram = aggregate?.a(j0_2.o0)?.b(),
                ironInMilligram = aggregate?.a(j0_2.p0)?.b(),
                magnesiumInMilligram = aggregate?.a(j0_2.q0)?.b(),
                manganeseInMilligram = aggregate?.a(j0_2.r0)?.b(),
                molybdenumInMicrogram = aggregate?.a(j0_2.s0)?.b(),
                monounsaturatedFatInGram = aggregate?.a(j0_2.t0)?.b(),
                niacinInMilligram = aggregate?.a(j0_2.u0)?.b(),
                phosphorusInMilligram = aggregate?.a(j0_2.v0)?.b(),
                polyunsaturatedFabInGram = aggregate?.a(j0_2.w0)?.b(),
                potassiumInMilligram = aggregate?.a(j0_2.x0)?.b(),
                riboflavinInMilligram = aggregate?.a(j0_2.y0)?.b(),
                saturatedFatInGram = aggregate?.a(j0_2.z0)?.b(),
                seleniumInMicrogram = aggregate?.a(j0_2.A0)?.b(),
                sodiumInMilligram = aggregate?.a(j0_2.B0)?.b(),
                thiaminInMilligram = aggregate?.a(j0_2.C0)?.b(),
                totalFatInGram = aggregate?.a(j0_2.D0)?.b(),
                transFatInGram = aggregate?.a(j0_2.E0)?.b(),
                vitaminAInMicrogram = aggregate?.a(j0_2.F0)?.b(),
                vitaminB12InMicrogram = aggregate?.a(j0_2.G0)?.b(),
                vitaminB6InMilligram = aggregate?.a(j0_2.H0)?.b(),
                vitaminCInMilligram = aggregate?.a(j0_2.I0)?.b(),
                vitaminDInMicrogram = aggregate?.a(j0_2.J0)?.b(),
                vitaminEInMilligram = aggregate?.a(j0_2.K0)?.b(),
                vitaminKInMicrogram = aggregate?.a(j0_2.L0)?.b(),
                zincInMilligram = aggregate?.a(j0_2.M0)?.b(),
                sugarInGram = aggregate?.a(j0_2.N0)?.b(),
                biotinInMilligram = aggregate?.a(j0_2.O0)?.b(),
                folicAcidInMilligram = aggregate?.a(j0_2.P0)?.b(),
                folateInMilligram = aggregate?.a(j0_2.Q0)?.b(),
                // Volume converted to millilitres
                fluidInMilligram = aggregate?.a(t3.a0_2.h)?.let {
                    if (it.b == y3.n_2.b_2.MILLILITERS)
                        it.a
                    else
                        it.a() / 0.001
                },
                chlorideIniodineInMilligram = aggregate?.a(j0_2.R0)?.b()
            )
        }

        // mutableSetOf keeps insertion order, so the JSON lists days in ascending order.
        val json = gson.toJson(nutritionList)

        if (!toWebhook) {
            callback(true,json,null)
        } else {
            // A fresh id is made on every call. With toWebhook the caller gets this id back
            // instead of the JSON.
            val user = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(json,"nutrition", devId, packageName, user, triggeredByScheduler)
            callback(true,user,null)
        }
    }

    companion object {
        /**
         * Codes outside 1..4, including 0, map to "unknown".
         */
        fun mealTypeConverter(mealType: Int): String {
            return when (mealType) {
                0 -> "unknown"
                1 -> "breakfast"
                2 -> "lunch"
                3 -> "dinner"
                4 -> "snack"
                else -> "unknown"
            }
        }
    }
}
