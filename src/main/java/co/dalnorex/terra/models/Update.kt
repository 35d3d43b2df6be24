/*
 * Groups a list of TerraData samples with a last-updated Instant, and both properties can be
 * reassigned.
 */
package co.dalnorex.terra.models

import java.time.Instant

data class Update(
    var lastUpdated: Instant,
    var samples: List<TerraData>
)
