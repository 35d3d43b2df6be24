// Health Connect stand-in: the record types, with the members the SDK reads and the aggregate
// metrics it asks for, each computed from the records of its type.
package t3

import b3.metric
import u3.Metadata
import y3.Energy
import y3.Length
import y3.Percentage
import y3.Pressure
import y3.Temperature
import y3.Velocity
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToLong

/** Every record: when it starts and ends (the same instant for a single reading) and where it comes from. */
abstract class q0_2(val startTime: Instant, val endTime: Instant, val metadata: Metadata)

private fun List<Long>.averageOrNull() = takeIf { it.isNotEmpty() }?.average()?.roundToLong()
private fun List<Double>.averageOrNull() = takeIf { it.isNotEmpty() }?.average()

/** Heart rate: samples of beats per minute. */
class x_2(val a: Instant, val c_3: Instant, val e: List<Sample>, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    class Sample(val a: Instant, val b: Long)

    companion object {
        val g = metric(x_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b } }.averageOrNull() }
        val h = metric(x_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b } }.minOrNull() }
        val i = metric(x_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b } }.maxOrNull() }
    }
}

class z0_2(val a: Instant, val c_3: Instant, val e: Long, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val g = metric(z0_2::class) { rs, _ -> rs.sumOf { it.e } }
    }
}

class y0_2(val a: Instant, val c_3: Instant, val e: List<Sample>, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    /** Steps per minute. */
    class Sample(val a: Instant, val b: Double)
}

class m_2(val a: Instant, val c_3: Instant, val e: List<Sample>, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    /** Revolutions per minute. */
    class Sample(val a: Instant, val b: Double)
}

class w_2(val a: Instant, val c_3: Instant, val e: Double, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val g = metric(w_2::class) { rs, _ -> rs.sumOf { it.e } }
    }
}

class n_2(val a: Instant, val c_3: Instant, val e: Length, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val h = metric(n_2::class) { rs, _ -> Length(rs.sumOf { it.e.a() }) }
    }
}

class o_2(val a: Instant, val c_3: Instant, val e: Length, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val i = metric(o_2::class) { rs, _ -> Length(rs.sumOf { it.e.a() }) }
    }
}

class a_2(val a: Instant, val c_3: Instant, val e: Energy, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val h = metric(a_2::class) { rs, _ -> Energy(rs.sumOf { it.e.b() }) }
    }
}

class a1_2(val a: Instant, val c_3: Instant, val e: Energy, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val h = metric(a1_2::class) { rs, _ -> Energy(rs.sumOf { it.e.b() }) }
    }
}

class a0_2(val a: Instant, val c_3: Instant, val e: y3.n_2, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    companion object {
        val h = metric(a0_2::class) { rs, _ -> y3.n_2(rs.sumOf { it.e.a() } * 1000, y3.n_2.b_2.MILLILITERS) }
    }
}

class x0_2(val a: Instant, val c_3: Instant, val e: List<Sample>, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    class Sample(val a: Instant, val b: Velocity)

    companion object {
        val h = metric(x0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.a() } }.averageOrNull()?.let(::Velocity) }
        val i = metric(x0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.a() } }.minOrNull()?.let(::Velocity) }
        val j = metric(x0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.a() } }.maxOrNull()?.let(::Velocity) }
    }
}

class p0_2(val a: Instant, val c_3: Instant, val e: List<Sample>, val f: Metadata = Metadata()) : q0_2(a, c_3, f) {
    class Sample(val a: Instant, val b: y3.Power)

    companion object {
        val h = metric(p0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.b() } }.averageOrNull()?.let { y3.Power(it) } }
        val i = metric(p0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.b() } }.minOrNull()?.let { y3.Power(it) } }
        val j = metric(p0_2::class) { rs, _ -> rs.flatMap { r -> r.e.map { it.b.b() } }.maxOrNull()?.let { y3.Power(it) } }
    }
}

/** An exercise session: f is the exercise type, k its route. */
class v_2(val a_5: Instant, val c_3: Instant, val f: Int, val k: t_2 = t_2.NoData, val e: Metadata = Metadata()) : q0_2(a_5, c_3, e) {
    companion object {
        val m = metric(v_2::class) { rs, _ -> rs.fold(Duration.ZERO) { total, s -> total + Duration.between(s.a_5, s.c_3) } }
    }
}

sealed class t_2 {
    class b_2(val a: ExerciseRoute) : t_2()
    object NoData : t_2()
}

class ExerciseRoute(val a: List<Location>) {
    /** b latitude, c_3 longitude, f altitude. */
    class Location(val a: Instant, val b: Double, val c_3: Double, val f: Length? = null)
}

/** A sleep session with its stages. */
class w0_2(val a_5: Instant, val c_3: Instant, val h: List<a_2>, val e: Metadata = Metadata()) : q0_2(a_5, c_3, e) {
    /** c_3: 1 awake, 2 sleeping, 3 out of bed, 4 light, 5 deep, 6 REM. */
    class a_2(val a: Instant, val b: Instant, val c_3: Int)
}

/** Heart rate variability (RMSSD, milliseconds). */
class y_2(val a: Instant, val c_3: Double, val d: Metadata = Metadata()) : q0_2(a, a, d)

class l0_2(val a: Instant, val c_3: Percentage, val d: Metadata = Metadata()) : q0_2(a, a, d)

/** Breaths per minute. */
class r0_2(val a: Instant, val c_3: Double, val d: Metadata = Metadata()) : q0_2(a, a, d)

class s0_2(val a: Instant, val c_3: Long, val d: Metadata = Metadata()) : q0_2(a, a, d) {
    companion object {
        val e = metric(s0_2::class) { rs, _ -> rs.map { it.c_3 }.averageOrNull() }
    }
}

class d1_2(val a: Instant, val c_3: y3.d_2, val d: Metadata = Metadata()) : q0_2(a, a, d)

class z_2(val a: Instant, val c_3: Length, val d: Metadata = Metadata()) : q0_2(a, a, d)

class g_2(val a: Instant, val c_3: Percentage, val d: Metadata = Metadata()) : q0_2(a, a, d)

class e0_2(val a: Instant, val c_3: y3.d_2, val d: Metadata = Metadata()) : q0_2(a, a, d)

class k_2(val a: Instant, val c_3: y3.d_2, val d: Metadata = Metadata()) : q0_2(a, a, d)

/** Basal metabolic rate; f: the energy it burns over the aggregated range. */
class d_2(val a: Instant, val c_3: y3.Power, val d: Metadata = Metadata()) : q0_2(a, a, d) {
    companion object {
        val f = metric(d_2::class) { rs, range ->
            Energy(rs.map { it.c_3.a() }.average() * Duration.between(range.start, range.end).seconds / 86_400)
        }
    }
}

/** VO2 max, ml/min/kg. */
class c1_2(val a: Instant, val d: Double, val e: Metadata = Metadata()) : q0_2(a, a, e)

class e_2(val a: Instant, val d: y3.BloodGlucose, val e: Metadata = Metadata()) : q0_2(a, a, e)

/** d systolic, e diastolic. */
class f_2(val a: Instant, val d: Pressure, val e: Pressure, val f: Metadata = Metadata()) : q0_2(a, a, f)

class i_2(val a: Instant, val d: Temperature, val e: Metadata = Metadata()) : q0_2(a, a, e)

class g0_2(val a: Instant, val d: Metadata = Metadata()) : q0_2(a, a, d)

class h0_2(val a: Instant, val c_3: Instant, val d: Metadata = Metadata()) : q0_2(a, c_3, d)

/**
 * A meal: V its name, W its type (1 breakfast, 2 lunch, 3 dinner, 4 snack); g, m and n are energy
 * (calories, energy, energy from fat), the other letters masses of one nutrient each.
 */
class j0_2(
    @JvmField val a: Instant, val c_3: Instant, @JvmField val V: String? = null, @JvmField val W: Int = 0,
    @JvmField val f: y3.d_2? = null, @JvmField val g: Energy? = null, @JvmField val h: y3.d_2? = null, @JvmField val i: y3.d_2? = null, @JvmField val j: y3.d_2? = null,
    @JvmField val k: y3.d_2? = null, @JvmField val l: y3.d_2? = null, @JvmField val m: Energy? = null, @JvmField val n: Energy? = null, @JvmField val o: y3.d_2? = null,
    @JvmField val p: y3.d_2? = null, @JvmField val q: y3.d_2? = null, @JvmField val r: y3.d_2? = null, @JvmField val s: y3.d_2? = null, @JvmField val t: y3.d_2? = null,
    @JvmField val u: y3.d_2? = null, @JvmField val v: y3.d_2? = null, @JvmField val w: y3.d_2? = null, @JvmField val x: y3.d_2? = null, @JvmField val y: y3.d_2? = null,
    @JvmField val z: y3.d_2? = null, @JvmField val A: y3.d_2? = null, @JvmField val B: y3.d_2? = null, @JvmField val C: y3.d_2? = null, @JvmField val D: y3.d_2? = null,
    @JvmField val E: y3.d_2? = null, @JvmField val F: y3.d_2? = null, @JvmField val G: y3.d_2? = null, @JvmField val H: y3.d_2? = null, @JvmField val I: y3.d_2? = null,
    @JvmField val J: y3.d_2? = null, @JvmField val K: y3.d_2? = null, @JvmField val L: y3.d_2? = null, @JvmField val M: y3.d_2? = null, @JvmField val N: y3.d_2? = null,
    @JvmField val O: y3.d_2? = null, @JvmField val P: y3.d_2? = null, @JvmField val Q: y3.d_2? = null, @JvmField val R: y3.d_2? = null, @JvmField val S: y3.d_2? = null,
    @JvmField val T: y3.d_2? = null, @JvmField val U: y3.d_2? = null, @JvmField val X: Metadata = Metadata()
) : q0_2(a, c_3, X) {
    companion object {
        private fun mass(of: (j0_2) -> y3.d_2?) = metric(j0_2::class) { rs, _ ->
            rs.mapNotNull(of).takeIf { it.isNotEmpty() }?.let { masses -> y3.d_2(masses.sumOf { it.b() }, y3.d_2.b_2.GRAMS) }
        }
        private fun energy(of: (j0_2) -> Energy?) = metric(j0_2::class) { rs, _ ->
            rs.mapNotNull(of).takeIf { it.isNotEmpty() }?.let { energies -> Energy(energies.sumOf { it.b() }) }
        }

        @JvmField val c0 = mass { it.j }; @JvmField val d0 = mass { it.R }; @JvmField val e0 = mass { it.T }; @JvmField val f0 = mass { it.f }
        @JvmField val g0 = energy { it.g }; @JvmField val h0 = mass { it.h }; @JvmField val i0 = mass { it.i }; @JvmField val j0 = mass { it.U }
        @JvmField val k0 = mass { it.k }; @JvmField val l0 = mass { it.l }; @JvmField val m0 = energy { it.m }; @JvmField val n0 = energy { it.n }
        @JvmField val o0 = mass { it.S }; @JvmField val p0 = mass { it.p }; @JvmField val q0 = mass { it.q }; @JvmField val r0 = mass { it.r }
        @JvmField val s0 = mass { it.s }; @JvmField val t0 = mass { it.t }; @JvmField val u0 = mass { it.u }; @JvmField val v0 = mass { it.v }
        @JvmField val w0 = mass { it.w }; @JvmField val x0 = mass { it.x }; @JvmField val y0 = mass { it.y }; @JvmField val z0 = mass { it.z }
        @JvmField val A0 = mass { it.A }; @JvmField val B0 = mass { it.B }; @JvmField val C0 = mass { it.C }; @JvmField val D0 = mass { it.D }
        @JvmField val E0 = mass { it.E }; @JvmField val F0 = mass { it.F }; @JvmField val G0 = mass { it.G }; @JvmField val H0 = mass { it.H }
        @JvmField val I0 = mass { it.I }; @JvmField val J0 = mass { it.J }; @JvmField val K0 = mass { it.K }; @JvmField val L0 = mass { it.L }
        @JvmField val M0 = mass { it.M }; @JvmField val N0 = mass { it.N }; @JvmField val O0 = mass { it.O }; @JvmField val P0 = mass { it.Q }
        @JvmField val Q0 = mass { it.P }; @JvmField val R0 = mass { it.o }
    }
}
