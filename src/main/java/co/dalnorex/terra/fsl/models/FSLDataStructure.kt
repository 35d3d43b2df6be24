/*
 * Carries sensor history and trend readings plus age, type, serial and state; currentTimestamp
 * defaults to now in epoch seconds, and timezoneOffset defaults to the default zone's raw offset
 * in seconds.
 */
package co.dalnorex.terra.fsl.models

import java.time.Instant
import java.util.TimeZone

data class FSLDataStructure(
    var history: List<Int>,
    var trend: List<Int>,
    var age: Long,
    var type: String,
    var currentTimestamp: Long = Instant.now().epochSecond,
    var timezoneOffset: Int = (TimeZone.getDefault().rawOffset / 1000),
    var timestampOfMostRecentHistoryValue: Long,
    var serial: String = "",
    var state: String = "UNKNOWN"
) {


}
