/*
 * Groups data and trend lists of doubles with an activation timestamp text.
 */
package co.dalnorex.terra.fsl.models

data class CalibratedData(val data: List<Double>, val activationTimestamp: String, val trend: List<Double>)
