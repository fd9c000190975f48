package app.tvcast

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

/**
 * TVCast wire protocol over a single TCP connection.
 *
 * Every packet is a 14-byte header followed by a payload:
 *
 *   type  u8      see the packet type constants below
 *   flags u8      meaning depends on type (e.g. bit 0 = video frame is a keyframe)
 *   len   u32 BE  payload length
 *   pts   u64 BE  presentation timestamp (media packets only, otherwise 0)
 *
 * Payload encodings (all integers big-endian):
 *   HELLO / WELCOME            UTF-8 JSON text
 *   PING / PONG                4-byte sequence number, echoed back as PONG
 *   KEY_REQ                    empty; the receiver asks for a keyframe
 *   BYE                        empty; peer is disconnecting cleanly
 */
object Proto {
    const val TCP_PORT = 47900
    const val UDP_PORT = 47901
    const val PROBE = "TVCAST?"

    // Packet types
    const val HELLO = 1
    const val WELCOME = 2
    const val VIDEO_FMT = 3
    const val VIDEO = 4
    const val AUDIO_CFG = 5
    const val AUDIO = 6
    const val PING = 7
    const val PONG = 8
    const val KEY_REQ = 9
    const val BYE = 10

    // Packet flags
    const val F_KEY = 1
    const val F_CONFIG = 2

    /**
     * 1 type + 1 flags + 4 len + 8 pts = 14 bytes.
     */
    const val HEADER = 14
    const val MAX_PAYLOAD = 8 * 1024 * 1024

    class Packet(val type: Int, val flags: Int, val pts: Long, val data: ByteArray)

    /**
     * Nothing is flushed here; the caller decides when bytes leave the buffer.
     */
    fun write(out: DataOutputStream, type: Int, flags: Int, pts: Long, data: ByteArray, off: Int = 0, len: Int = data.size) {
        out.writeByte(type)
        out.writeByte(flags)
        out.writeInt(len)
        out.writeLong(pts)
        out.write(data, off, len)
    }

    /** Blocking read of one packet; throws EOFException on EOF and IllegalStateException on a bad length. */
    fun read(inp: DataInputStream): Packet {
        // read() returns -1 only when the stream ends before a packet starts. A stream that ends
        // partway through a header or payload fails in the reads that follow.
        val type = inp.read()
        if (type < 0) throw EOFException()
        val flags = inp.readUnsignedByte()
        val len = inp.readInt()
        // The length is checked before the buffer is allocated, so a corrupt header cannot request
        // a huge array. readInt is signed, so a length with the top bit set arrives negative.
        if (len < 0 || len > MAX_PAYLOAD) throw IllegalStateException("bad packet length $len")
        val pts = inp.readLong()
        val data = ByteArray(len)
        inp.readFully(data)
        return Packet(type, flags, pts, data)
    }
}
