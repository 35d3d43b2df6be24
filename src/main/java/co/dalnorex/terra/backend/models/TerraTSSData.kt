/*
 * Wraps a mutable set of TSS samples, empty unless one is assigned.
 */
package co.dalnorex.terra.backend.models

data class TerraTSSData(
    var samples: Set<TSSSample>? = setOf()
)
