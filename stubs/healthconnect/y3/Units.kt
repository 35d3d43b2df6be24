// Health Connect stand-in: the units that records and aggregates carry.
package y3

/** Mass: a(unit) in that unit, b() in grams. */
class d_2(private val value: Double, private val type: b_2) {
    fun a(unit: b_2) = value * type.grams / unit.grams
    fun b() = a(b_2.GRAMS)

    enum class b_2(val grams: Double) { GRAMS(1.0), KILOGRAMS(1000.0), MILLIGRAMS(0.001), MICROGRAMS(0.000001) }
}

/** Volume: a is the value in its unit b, a() in liters. */
class n_2(val a: Double, val b: b_2) {
    fun a() = a * b.liters

    enum class b_2(val liters: Double) { LITERS(1.0), MILLILITERS(0.001) }
}

/** a() in meters. */
class Length(private val meters: Double) {
    fun a() = meters
}

/** b() in kilocalories. */
class Energy(private val kilocalories: Double) {
    fun b() = kilocalories
}

/** a() in kilocalories per day, b() in watts. */
class Power(private val watts: Double) {
    fun a() = watts * 86_400 / 4_184
    fun b() = watts
}

/** a() in meters per second. */
class Velocity(private val metersPerSecond: Double) {
    fun a() = metersPerSecond
}

/** a() in milligrams per deciliter. */
class BloodGlucose(private val milligramsPerDeciliter: Double) {
    fun a() = milligramsPerDeciliter
}

class Percentage(val a: Double)

/** Millimeters of mercury. */
class Pressure(val a: Double)

/** Degrees Celsius. */
class Temperature(val a: Double)
