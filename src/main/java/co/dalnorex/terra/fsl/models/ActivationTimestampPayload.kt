/*
 * Pairs a status text with an activation timestamp that may be absent.
 */
package co.dalnorex.terra.fsl.models

data class ActivationTimestampPayload(val status: String, val activation_timestamp: String?)
