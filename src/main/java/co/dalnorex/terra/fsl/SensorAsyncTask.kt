package co.dalnorex.terra.fsl

import android.app.Activity
import android.nfc.Tag
import android.nfc.tech.NfcV

import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.backend.models.GlucoseDataSample
import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData
import co.dalnorex.terra.convertMillisecondsToDateTime
import co.dalnorex.terra.fsl.models.FSLDataStructure
import co.dalnorex.terra.fsl.models.FSLSensorDetails

import java.io.IOException
import java.time.Instant
import kotlin.concurrent.thread

private fun transceiveUntilResponse(nfc: NfcV, request: ByteArray): ByteArray? {
    for (i in 0 until 50) {
        try {
            return nfc.transceive(request)
        } catch (t: IOException) {
        }
    }

    return null
}

private fun tryConnect(nfc: NfcV): Boolean {
    for (i in 0 until 50) {
        try {
            nfc.connect()
            return true
        } catch (t: IOException) {
        }
    }

    return false
}

fun sendLogs(logs: String){
    HTTPRequestClient
        .Builder()
        .method("POST")
        .setUrl("")
        .withOutput(logs)
        .build()
        .executeRequest()
}

private fun readBlocks(
    nfc: NfcV,
    flags: Byte,
    startBlock: Int,
    totalBlocks: Int,
    blockSize: Int = 3,
): ByteArray? {
    var readBytes = byteArrayOf()
    var blocksToGet = blockSize
    var blocksRemaining = totalBlocks
    while (blocksRemaining > 0) {
        val address = startBlock + readBytes.size / 8
        // ISO 15693 commands: read single block (0x20), or read multiple blocks (0x23) with the
        // count less one
        val request = if ((blocksToGet) == 1) byteArrayOf(flags, 0x20, address.toByte())
            else byteArrayOf(flags, 0x23, address.toByte(), (blocksToGet - 1).toByte())
        // A read that never answers fails the whole memory read
        val result = transceiveUntilResponse(nfc, request)
            ?: return null
        // The first response byte is dropped
        val trimmed = result.slice(1..result.lastIndex)
        readBytes += trimmed.toByteArray()
        blocksRemaining -= blocksToGet
        if (blocksRemaining != 0 && blocksRemaining < blocksToGet) {
            blocksToGet = blocksRemaining
        }
    }

    return readBytes
}

/**
 * Reads a FreeStyle Libre sensor over NFC: its memory of 43 blocks of 8 bytes, in which the body
 * keeps the last 16 minutes of glucose (trend) and the last 8 hours in 15-minute steps (history),
 * each a ring of 6-byte records. The read runs off the main thread; the callback gets the details
 * on it, or FSLSensorDetails.errorReading() when the sensor could not be read.
 */
internal class SensorAsyncTask(private val devId: String, private val activity: Activity) {
    fun readData(tag: Tag, callback: (FSLSensorDetails) -> Unit) {
        TerraManager.sensorScanning.set(true)
        thread {
            val details = read(tag)?.let(::toDetails) ?: FSLSensorDetails.errorReading()
            activity.runOnUiThread { callback(details) }
        }
    }

    private fun read(tag: Tag): FSLDataStructure? {
        val nfc = NfcV.get(tag) ?: return null
        if (!tryConnect(nfc)) return null
        val memory = readBlocks(nfc, 0x02, 0, MEMORY_BLOCKS)
        try {
            nfc.close()
        } catch (e: IOException) {
        }
        // No memory when a block never answered; a memory of zeros holds no sensor data either
        if (memory == null || memory.all { it == 0.toByte() }) return null

        fun u8(at: Int) = memory[at].toInt() and 0xFF
        // 13 bits of raw glucose at the start of each record
        fun ring(start: Int, size: Int, next: Int) = (0 until size).map { i ->
            val at = start + (next + i) % size * 6
            (u8(at + 1) and 0x1F shl 8) or u8(at)
        }

        val age = (u8(317) shl 8 or u8(316)).toLong()
        return FSLDataStructure(
            // oldest first: each ring's next write index points at its oldest record
            history = ring(124, 32, u8(27)),
            trend = ring(28, 16, u8(26)),
            age = age,
            type = "FreeStyle Libre",
            timestampOfMostRecentHistoryValue = Instant.now().epochSecond - age % 15 * 60,
            serial = serial(tag.id),
            state = STATES.getOrElse(u8(4)) { "UNKNOWN" }
        )
    }

    private fun toDetails(data: FSLDataStructure): FSLSensorDetails {
        val started = data.currentTimestamp - data.age * 60
        // The trend is a minute apart and ends now; the history is 15 minutes apart
        val times = data.history.indices.map { data.timestampOfMostRecentHistoryValue - (data.history.lastIndex - it) * 900L } +
            data.trend.indices.map { data.currentTimestamp - (data.trend.lastIndex - it) * 60L }
        val samples = (data.history + data.trend).zip(times)
            .filter { (raw, time) -> raw != 0 && time >= started }
            .map { (raw, time) -> GlucoseDataSample(convertMillisecondsToDateTime(time * 1000), raw / RAW_PER_MG_PER_DL) }
        return FSLSensorDetails(
            data.state,
            "success",
            data.serial,
            TerraGlucoseData(detailed_blood_glucose_samples = samples.toSet()),
            TerraDeviceData(manufacturer = "Abbott", name = data.type, serial_number = data.serial,
                activation_timestamp = convertMillisecondsToDateTime(started * 1000))
        )
    }

    companion object {
        private const val MEMORY_BLOCKS = 43
        private const val RAW_PER_MG_PER_DL = 8.5
        private const val SERIAL_ALPHABET = "0123456789ACDEFGHJKLMNPQRTUVWXYZ"
        private val STATES = listOf("UNKNOWN", "NOT_ACTIVATED", "WARMING_UP", "READY", "EXPIRED", "SHUTDOWN", "FAILURE")

        /** The serial printed on the sensor: the six bytes of its id under the E0 07 prefix, five bits a character. */
        fun serial(id: ByteArray): String {
            val bits = id.reversed().drop(2).fold(0L) { acc, b -> acc shl 8 or (b.toLong() and 0xFF) } shl 2
            return "0" + (9 downTo 0).map { SERIAL_ALPHABET[(bits shr it * 5 and 0x1F).toInt()] }.joinToString("")
        }
    }
}
