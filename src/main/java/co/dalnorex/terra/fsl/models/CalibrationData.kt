/*
 * Holds raw bytes as a string, with a serial; neither can be read from outside.
 */
package co.dalnorex.terra.fsl.models

data class CalibrationData(private val rawBytes: String, private val serial: String)
