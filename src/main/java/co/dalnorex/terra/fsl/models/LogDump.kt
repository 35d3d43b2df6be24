/*
 * Bundles a log entry's raw data, serial, time, history and trend readings and optional error, all
 * private.
 */
package co.dalnorex.terra.fsl.models

data class LogDump(
    private val raw_data: String,
    private val serial_number: String,
    private val time: String,
    private val history: ArrayList<Int>,
    private val trend: ArrayList<Int>,
    private val error: String? = null
)
