/*
 * Stream-to-collection helpers, a numeric average, a network reachability probe and system
 * time-zone conversions, each standalone with no shared state.
 */
package co.dalnorex.terra

import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import java.util.stream.Stream

internal inline fun <T, reified W> Stream<T>?.appendWithInitialList(
        list: List<W>? = null,
        function: (T) -> W
): List<W> {
    // A null stream yields an empty list, dropping any initial list.
    if (this == null) return emptyList()
    // Copies the initial list so the caller's list is never modified; results append after its
    // items.
    val finalList = list?.toMutableList() ?: mutableListOf()
    this.iterator().forEach { term: T -> finalList.add(function(term)) }
    return finalList
}

internal inline fun <T, reified W> Stream<T>?.appendWithInitialSet(
        set: Set<W>? = null,
        function: (T) -> W
): Set<W> {
    if (this == null) return emptySet()
    // Set semantics collapse duplicate mapped values.
    val finalSet = set?.toMutableSet() ?: mutableSetOf()
    this.iterator().forEach { term: T -> finalSet.add(function(term)) }
    return finalSet
}

internal inline fun <E, reified W : Number> Collection<E>.average(function: (E) -> W): Double? {
    // Empty input returns null instead of dividing by zero; e.g. [1, 2, 4] gives 7.0 / 3 ≈ 2.33.
    if (this.isEmpty()) return null
    var total = 0.toDouble()
    this.forEach { total += function(it).toDouble() }
    return total / this.size
}

/**
 *  Checks if the device has access to the internet
 */
internal fun checkInternetConnection(): Boolean {
    return try {
        // Yields true whenever the name lookup succeeds; only an UnknownHostException produces
        // false.
        !InetAddress.getByName("connectivity-check.example").equals("")
    } catch (e: UnknownHostException) {
        false
    }
}

/**
* @param targetTimeInMillis Epoch time in milliseconds
* @return String in ISO offset date-time format in the system time zone
*/

internal fun convertMillisecondsToDateTime(targetTimeInMillis: Long): String {
    val dateTime = Instant.ofEpochMilli(targetTimeInMillis)
        .atZone(ZoneId.systemDefault())
    return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

internal fun getTimeZone(): Int {
    val tz = TimeZone.getDefault()
    val date = Date.from(Instant.now())
    // Offset in seconds; e.g. raw 3600000 ms plus 3600000 ms savings gives 7200.
    return if (tz.inDaylightTime(date)) {
        (tz.rawOffset + tz.dstSavings) / (1000)
    } else {
        tz.rawOffset / (1000)
    }

}
