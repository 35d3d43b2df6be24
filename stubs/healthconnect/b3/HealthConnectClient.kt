// Health Connect stand-in: the client, answering from records kept in this process. The embedding
// app's part (the example or a test) puts records in and grants their permissions, as a person
// would in the Health Connect app; reads filter by type, time range and origin, aggregates are
// computed from the records held, and the change feed lists records inserted after a token.
package b3

import android.content.Context
import t3.q0_2
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

class a_2 private constructor() {
    private val records = mutableListOf<q0_2>()
    private val granted = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, Pair<Set<KClass<out q0_2>>, Int>>()

    companion object {
        private val service = a_2()

        fun getOrCreate(context: Context): a_2 = service
    }

    @Synchronized
    fun insertRecords(newRecords: List<q0_2>) {
        records += newRecords
    }

    @Synchronized
    fun grantPermissions(permissions: Collection<String>) {
        granted += permissions
    }

    /** Forgets every record, grant and token. */
    @Synchronized
    fun clear() {
        records.clear(); granted.clear(); tokens.clear()
    }

    @Synchronized
    fun getGrantedPermissions(): Set<String> = granted.toSet()

    @Synchronized
    fun <T : q0_2> readRecords(request: v3.d_2<T>): w3.d_2<T> {
        val found = select(request.recordType, request.timeRangeFilter, request.dataOriginFilter).map { request.recordType.java.cast(it) }
        return w3.d_2(if (request.ascendingOrder) found else found.reversed())
    }

    @Synchronized
    fun aggregate(metrics: Set<AggregateMetric<*>>, range: x3.a_2, origins: Set<u3.a_2>) =
        AggregationResult(metrics.mapNotNull { metric ->
            metric.compute(select(metric.recordType, range, origins), range)?.let { metric to it }
        }.toMap())

    /** One result for each slice of the range that holds data, from the range's start on. */
    @Synchronized
    fun aggregateGroupByDuration(metrics: Set<AggregateMetric<*>>, range: x3.a_2, slice: Duration, origins: Set<u3.a_2>) =
        generateSequence(range.start) { it.plus(slice) }.takeWhile { it.isBefore(range.end) }
            .map { start -> AggregationResultGroupedByDuration(aggregate(metrics, x3.a_2(start, minOf(start.plus(slice), range.end)), origins), start) }
            .filter { it.a.isNotEmpty() }.toList()

    @Synchronized
    fun getChangesToken(recordTypes: Set<KClass<out q0_2>>): String {
        val token = tokens.size.toString()
        tokens[token] = recordTypes to records.size
        return token
    }

    /** The records of the token's types inserted since it was made, and the token to ask with next. */
    @Synchronized
    fun getChanges(token: String): ChangesResponse {
        val (types, position) = tokens.getValue(token)
        val upserted = records.subList(position, records.size).filter { record -> types.any { it.isInstance(record) } }
        return ChangesResponse(upserted, getChangesToken(types))
    }

    private fun select(type: KClass<out q0_2>, range: x3.a_2, origins: Set<u3.a_2>) = records.filter {
        type.isInstance(it) && range.contains(it.startTime) && (origins.isEmpty() || it.metadata.c_3 in origins)
    }.sortedBy { it.startTime }
}

class ChangesResponse(val upserted: List<q0_2>, val nextChangesToken: String)

/** A value computed over the records of one type; null where there are none. */
class AggregateMetric<T : Any>(val recordType: KClass<out q0_2>, internal val compute: (List<q0_2>, x3.a_2) -> T?)

@Suppress("UNCHECKED_CAST")
fun <R : q0_2, T : Any> metric(recordType: KClass<R>, compute: (List<R>, x3.a_2) -> T?) =
    AggregateMetric(recordType) { records, range -> if (records.isEmpty()) null else compute(records as List<R>, range) }

class AggregationResult(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> a(metric: AggregateMetric<T>): T? = values[metric] as T?

    fun isNotEmpty() = values.isNotEmpty()
}

/** a: the slice's result; b: the slice's start. */
class AggregationResultGroupedByDuration(val a: AggregationResult, val b: Instant)
