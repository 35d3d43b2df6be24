// Sensor stand-in: a FreeStyle Libre sensor is a device, so for the tests and the example this
// Robolectric shadow of NfcV answers from the memory of a fake sensor they fill. Each read answers
// a status byte and the next three 8-byte blocks, from the first block on; Robolectric's own
// shadow connects and closes.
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
import java.util.concurrent.ConcurrentHashMap

@Implements(NfcV::class)
class ShadowNfcV : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var nfcV: NfcV
    private var position = 0

    @Implementation
    fun transceive(request: ByteArray): ByteArray {
        val memory = sensors[nfcV.tag.id.toList()] ?: throw TagLostException()
        val blocks = memory.copyOfRange(position, minOf(position + 24, memory.size))
        position += blocks.size
        return byteArrayOf(0) + blocks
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
