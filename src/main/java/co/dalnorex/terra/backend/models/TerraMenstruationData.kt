/*
 * Menstruation cycle fields, all nullable and null by default; day counts and phase are Doubles,
 * while is_predicted_cycle and the times are Strings.
 */
package co.dalnorex.terra.backend.models

/**
 * As a data class, equality covers every field, so two all-null instances are equal.
 */
data class TerraMenstruationData(
   var period_start_data: String? = null,
   var day_in_cycle: Double? = null,
   var period_length_days: Double? = null,
   var current_phase: Double? = null,
   var length_of_current_phase_days: Double? = null,
   var days_until_next_phase: Double? = null,
   var predicted_cycle_length_days: Double? = null,
   var is_predicted_cycle: String? = null,
   var cycle_length_days: Double? = null,
   var last_updated_time: String? = null
) {
}
