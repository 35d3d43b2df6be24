package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlinx.coroutines.flow.FlowCollector

internal class BloodPressureCollector(private val bloodPressureSeries: MutableSet<BloodPressureSampleS>) :
    FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BloodPressureRecord>) {
        response.records.forEach {
            // Each record yields one sample holding two readings, systolic then diastolic, after the
            // timestamp. Their order matters because the constructor takes them positionally.
            bloodPressureSeries.add(
                BloodPressureSampleS(
                    it.time.toEpochMilli(),
                    it.systolic.inMillimetersOfMercury,
                    it.diastolic.inMillimetersOfMercury,
                ),
            )
        }
    }
}
