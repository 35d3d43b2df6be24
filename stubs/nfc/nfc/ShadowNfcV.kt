// Sensor stand-in: a FreeStyle Libre sensor is a device, so for the tests and the example this
// Robolectric shadow of NfcV answers from the memory of a fake sensor they fill. It takes the
// ISO 15693 read commands, single block (0x20) and multiple blocks (0x23), and answers a status
// byte and the 8-byte blocks asked for; any other request fails. Robolectric's own shadow
// connects and closes.
package nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

@Implements(NfcV::class)
class ShadowNfcV : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var nfcV: NfcV

    @Implementation
    fun transceive(request: ByteArray): ByteArray {
        val memory = sensors[nfcV.tag.id.toList()] ?: throw TagLostException()
        val count = when (request.getOrNull(1)?.toInt()) {
            0x20 -> 1
            0x23 -> (request[3].toInt() and 0xFF) + 1
            else -> throw IOException("Transceive failed")
        }
        val start = (request[2].toInt() and 0xFF) * 8
        return byteArrayOf(0) + memory.copyOfRange(start, minOf(start + count * 8, memory.size))
    }

    companion object {
        private val sensors = ConcurrentHashMap<List<Byte>, ByteArray>()

        /** A fake sensor with this id and memory, and the tag a phone would discover on it. */
        fun sensor(id: ByteArray, memory: ByteArray): Tag {
            sensors[id.toList()] = memory
            return Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 0L)
        }
    }
}
