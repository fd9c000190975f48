package app.tvcast.sender

import android.util.Log
import app.tvcast.Proto
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Sender side of the connection to a receiver.
 *
 * Writing happens on a dedicated thread fed by an unbounded queue of packets,
 * so callers never block on the socket. Every video frame is followed by a
 * PING; the matching PONG confirms its bytes as delivered and updates [rttMs].
 *
 * When too many frames or bytes are in flight, video frames are dropped and
 * [onNeedKeyframe] is fired; after that, frames are skipped until the next
 * keyframe that fits under the limits.
 */
class Link(private val host: String, private val port: Int) {
    private companion object {
        const val TAG = "TVCastLink"
        // Bytes of serialized packets this sender may have in flight
        // (queued, or written but not yet confirmed by the receiver) before
        // dropping video.
        const val MAX_BYTES_IN_FLIGHT = 1_500_000L
        // Unconfirmed video frames in flight before dropping video.
        const val MAX_FRAMES_IN_FLIGHT = 6
    }

    private class Item(val type: Int, val flags: Int, val pts: Long, val data: ByteArray, val probe: Boolean)

    private var sock: Socket? = null
    private lateinit var out: DataOutputStream
    private lateinit var inp: DataInputStream
    @Volatile private var open = false
    private val queue = LinkedBlockingDeque<Item>()
    // seq -> (sendNanoTime, payloadBytes) for frames written but not yet confirmed drained
    private val probes = ConcurrentHashMap<Int, Pair<Long, Int>>()
    private val unconfirmedBytes = AtomicLong()
    private val queuedBytes = AtomicLong()
    private var probeSeq = 0

    /** True while this link is dropping frames until the receiver gets a keyframe. */
    @Volatile private var skipToKey = false

    /** Last measured sender<->receiver round trip in ms, 0 if not yet measured. */
    @Volatile var rttMs: Long = 0L
        private set

    /** Fired when the receiver asks for a keyframe or when video starts being dropped. */
    var onNeedKeyframe: (() -> Unit)? = null

    /** Fired from the reader thread (or a writer failure) when the link dies. */
    var onClosed: ((String) -> Unit)? = null

    /** Connect and perform the HELLO/WELCOME handshake. Returns WELCOME payload. */
    fun connect(device: String, token: String?, pin: String?): org.json.JSONObject {
        val s = Socket()
        s.tcpNoDelay = true
        s.sendBufferSize = 512 * 1024
        s.connect(InetSocketAddress(host, port), 5000)
        s.soTimeout = 8000
        sock = s
        out = DataOutputStream(BufferedOutputStream(s.getOutputStream(), 256 * 1024))
        inp = DataInputStream(BufferedInputStream(s.getInputStream()))

        val hello = org.json.JSONObject().put("device", device)
        if (!token.isNullOrEmpty()) hello.put("token", token)
        if (!pin.isNullOrEmpty()) hello.put("pin", pin)
        Proto.write(out, Proto.HELLO, 0, 0, hello.toString().toByteArray())
        out.flush()

        val p = Proto.read(inp)
        val reply = org.json.JSONObject(String(p.data))
        // When the receiver refuses, open stays false and no reader or writer thread is started.
        if (!reply.optBoolean("ok")) {
            runCatching { s.close() }
            return reply
        }
        // The 8 s timeout covers only the handshake. After that the reader blocks without a limit
        // while it waits for PONG or KEY_REQ.
        s.soTimeout = 0
        open = true
        thread(name = "tvcast-writer", isDaemon = true) { writer() }
        thread(name = "tvcast-reader", isDaemon = true) { reader() }
        return reply
    }

    val isOpen get() = open

    fun sendControl(type: Int, data: ByteArray) {
        enqueue(Item(type, 0, 0, data, false))
    }

    /**
     * Queue a video access unit for sending. Returns false (frame dropped) when
     * the link is closed, when it is waiting for a keyframe, or when it
     * currently has too much in flight.
     */
    fun sendVideo(data: ByteArray, pts: Long, key: Boolean): Boolean {
        if (!open) return false
        if (skipToKey && !key) return false
        // Both limits count only payload bytes, not headers. For example, 1,000,000 unconfirmed
        // bytes plus 600,000 queued bytes is 1,600,000, which is over 1,500,000, so the frame is
        // dropped.
        val tooDeep = probes.size >= MAX_FRAMES_IN_FLIGHT || unconfirmedBytes.get() + queuedBytes.get() > MAX_BYTES_IN_FLIGHT
        if (tooDeep) {
            // The keyframe callback fires once per skip period, not for every frame dropped while
            // skipping.
            if (!skipToKey) { skipToKey = true; onNeedKeyframe?.invoke() }
            return false
        }
        // A keyframe clears skipping only after it has passed the depth check above.
        if (key) skipToKey = false
        enqueue(Item(Proto.VIDEO, if (key) Proto.F_KEY else 0, pts, data, true))
        return true
    }

    fun sendAudio(data: ByteArray, pts: Long) {
        if (!open) return
        // Drop audio while the send queue is backed up.
        if (queuedBytes.get() > 256 * 1024) return
        enqueue(Item(Proto.AUDIO, 0, pts, data, false))
    }

    fun close(reason: String = "closed") {
        if (!open && sock == null) return
        if (open) runCatching { sendControl(Proto.BYE, ByteArray(0)) }
        open = false
        closedReason = reason
        // Type -1 is the writer's stop marker. It goes behind the BYE, so the writer sends BYE
        // before it stops.
        queue.offer(Item(-1, 0, 0, ByteArray(0), false)) // stop writer
        thread(isDaemon = true) {
            Thread.sleep(150) // give the writer a moment before the socket goes away
            runCatching { sock?.close() }
        }
    }

    @Volatile private var closedReason: String? = null

    private fun enqueue(item: Item) { queuedBytes.addAndGet(item.data.size.toLong()); queue.offer(item) }

    private fun writer() {
        try {
            // After close(), the loop goes on to the BYE and the stop marker.
            while (open || queue.isNotEmpty()) {
                // The one-second timeout makes the loop recheck open even when nothing is queued.
                val item = queue.poll(1, TimeUnit.SECONDS) ?: continue
                if (item.type < 0) break // sentinel from close()
                // The payload moves from the queued count here to the unconfirmed count when the
                // frame is written.
                queuedBytes.addAndGet(-item.data.size.toLong())
                Proto.write(out, item.type, item.flags, item.pts, item.data)
                if (item.probe) {
                    unconfirmedBytes.addAndGet(item.data.size.toLong())
                    // probeSeq is touched only on the writer thread, so a plain var is enough.
                    val seq = ++probeSeq
                    probes[seq] = System.nanoTime() to item.data.size
                    // The PING follows the frame on the same stream, so its PONG can only come
                    // back after the receiver has read the whole frame.
                    Proto.write(out, Proto.PING, 0, 0, intToBytes(seq))
                }
                // While packets are still queued they are written without a flush, so several
                // packets go out together.
                if (queue.isEmpty()) out.flush() // batch while there is a backlog
            }
            out.flush()
        } catch (e: Exception) {
            fail("send: ${e.message}")
        }
    }

    private fun reader() {
        try {
            while (open) {
                val p = Proto.read(inp)
                when (p.type) {
                    Proto.PONG -> {
                        val seq = bytesToInt(p.data)
                        // A PONG with an unknown seq is ignored. bytesToInt returns -1 for short
                        // payloads, and -1 is never a key in probes.
                        val pending = probes.remove(seq) ?: continue
                        unconfirmedBytes.addAndGet(-pending.second.toLong())
                        // This RTT includes the time the frame's bytes waited in socket buffers,
                        // so it grows as the link backs up.
                        rttMs = (System.nanoTime() - pending.first) / 1_000_000
                    }
                    Proto.KEY_REQ -> onNeedKeyframe?.invoke()
                    Proto.BYE -> { fail("the TV ended the session"); return }
                }
            }
        } catch (e: Exception) {
            fail("receive: ${e.message}")
        }
    }

    private fun fail(why: String) {
        // If close() has already set open to false, this returns early and onClosed is not called.
        if (!open) return
        open = false
        Log.i(TAG, "link closed: $why")
        runCatching { sock?.close() }
        onClosed?.invoke(why)
    }

    /**
     * Big-endian, the same byte order as the PING and PONG payloads.
     */
    private fun intToBytes(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun bytesToInt(b: ByteArray): Int =
        if (b.size < 4) -1 else ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
            ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
}
