package co.dalnorex.terra.fsl

import android.nfc.tech.NfcV

import co.dalnorex.terra.HTTPRequestClient

import java.io.IOException

private fun transceiveUntilResponse(nfc: NfcV, bs: ByteArray): ByteArray? {
    for (i in 0 until 50) {
        try {
            return nfc.transceive(bs)
        } catch (t: IOException) {
        }
    }

    return null
}

private fun tryConnect(nfc: NfcV) {
    for (i in 0 until 50) {
        try {
            nfc.connect()
            break
        } catch (t: IOException) {
        }
    }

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
    tag: Byte,
    startBlock: Int,
    totalBlocks: Int,
    blockSize: Int = 3,
): ByteArray {
    var readBytes = byteArrayOf()
    var blocksToGet = blockSize
    var blocksRemaining = totalBlocks
    while (blocksRemaining > 0) {
        val address = startBlock + readBytes.size / 8
        val singleBlockRequest = if ((blocksToGet) == 1) byteArrayOf() else byteArrayOf()
        // A read that never answers is filled with zeros
        val result = transceiveUntilResponse(nfc, singleBlockRequest)
            ?: ByteArray(blocksToGet * 8 + 1) { v -> 0 }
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
