/*
 * Checks the packet framing of Proto in both directions: a packet written from a slice of an array
 * reads back with the same type, flags and pts and only that slice, and reading rejects lengths
 * out of range and streams that end before the header or payload is complete.
 */
package app.tvcast

import org.junit.Assert.*
import org.junit.Test
import java.io.*
import java.nio.ByteBuffer

class ProtoTest {
    /**
     * Pts 1L shl 40 needs more than 32 bits, so a pts cut down to an int would not read back
     * equal.
     */
    private fun packet(data: ByteArray, off: Int = 0, len: Int = data.size) = ByteArrayOutputStream()
        .also { DataOutputStream(it).apply { Proto.write(this, Proto.VIDEO, Proto.F_KEY, 1L shl 40, data, off, len) } }.toByteArray()

    private fun read(bytes: ByteArray) = Proto.read(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun packetReadsBackWhole() {
        val bytes = packet(byteArrayOf(9, 1, 2, 3, 9), 1, 3)
        // Offset 1 and length 3 pick the bytes 1, 2, 3 out of the five, so the packet is the
        // header plus three bytes.
        assertEquals(Proto.HEADER + 3, bytes.size)
        val p = read(bytes)
        assertEquals(listOf(Proto.VIDEO, Proto.F_KEY, 1L shl 40), listOf(p.type, p.flags, p.pts))
        assertArrayEquals(byteArrayOf(1, 2, 3), p.data)
    }

    @Test
    fun badLengthsAndEndsOfStream() {
        // The length is bytes 2 to 5; no payload follows, so only the check can fail.
        for (len in listOf(-1, Proto.MAX_PAYLOAD + 1)) {
            val header = packet(ByteArray(0)).also { ByteBuffer.wrap(it).putInt(2, len) }
            assertThrows(IllegalStateException::class.java) { read(header) }
        }
        assertThrows(EOFException::class.java) { read(ByteArray(0)) }
        val whole = packet(ByteArray(4))
        // One byte short of the payload; any IOException passes, EOFException included.
        assertThrows(IOException::class.java) { read(whole.copyOf(whole.size - 1)) }
    }
}
