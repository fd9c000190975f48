/*
 * Drives Link over real local sockets, against a TvReceiver on a free port and against SilentTv, a
 * server the test answers by hand. Each test opens a link through the handshake, then asserts what
 * Link must do: reuse a token, report KEY_REQ through onNeedKeyframe, send BYE on close, report
 * why a session ended through onClosed, drop video until its PINGs are answered and a keyframe
 * comes, and drop audio while its queue is backed up.
 */
package app.tvcast.sender

import app.tvcast.Proto
import app.tvcast.tv.TvReceiver
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.*
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // Check throws once five seconds have passed, so a condition that never comes true fails the
    // test instead of hanging it.
    while (!cond()) { check(System.currentTimeMillis() < end); Thread.sleep(10) }
}

/** Robolectric only for android.util.Log. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, read back through tv.port; serve never returns,
     * so it runs on a daemon thread.
     */
    private val tv = TvReceiver(0, "1234", lines::add).also { thread(isDaemon = true) { it.serve() } }

    /**
     * Returns the link with the TV's reply, so a test can check both whether it stayed open and
     * what WELCOME said.
     */
    private fun connect(token: String? = null, pin: String? = "1234") = Link("127.0.0.1", tv.port).let { it to it.connect("phone", token, pin) }

    @Test
    fun handshakeWithPinTokenOrWrongPin() {
        // A PIN login yields a token, the token alone then gets in, and a token the TV never
        // issued with a wrong PIN is refused, leaving the link closed.
        val token = connect().second.getString("token")
        assertTrue(connect(token, null).first.isOpen)
        val (refused, reply) = connect("made-up", "0000")
        assertEquals("wrong PIN", reply.getString("error"))
        assertFalse(refused.isOpen)
    }

    @Test
    fun framesReachTheTvThatAsksForAKeyframeAndCloseSendsBye() {
        val asked = LinkedBlockingQueue<Unit>()
        val link = connect().first.apply { onNeedKeyframe = { asked.add(Unit) } }
        assertTrue(link.sendVideo(ByteArray(100), 0, false))
        assertNotNull(asked.poll(5, SECONDS)) // KEY_REQ: the TV has no keyframe yet
        assertTrue(link.sendVideo(ByteArray(5000), 0, true))
        // The TV logs this line only for its first keyframe, so it proves the 5000-byte frame
        // arrived.
        waitUntil { "first keyframe" in lines }
        link.close()
        waitUntil { "phone said BYE" in lines }
    }

    @Test
    fun tvEndsTheSessionOrTheConnectionBreaks() {
        val reasons = LinkedBlockingQueue<String>()
        val link = connect().first.apply { onClosed = reasons::add }
        // The TV's bye does nothing until the session is current, which this log line marks.
        waitUntil { "connected: phone" in lines }
        tv.bye()
        assertEquals("the TV ended the session", reasons.poll(5, SECONDS))
        assertFalse(link.isOpen)
        // Closing the server side of a fresh SilentTv makes the link's reading fail, and that
        // reason starts with "receive".
        SilentTv().also { it.link.onClosed = reasons::add }.sock.close()
        assertTrue(reasons.poll(5, SECONDS)!!.startsWith("receive"))
    }

    @Test
    fun flowControlDropsVideoAndSkipsToAKeyframe() {
        // The test expects one PING per video frame written, and none is answered until it sends
        // the PONGs itself.
        val tv = SilentTv().apply { read() }
        var asks = 0
        val link = tv.link.apply { onNeedKeyframe = { asks++ } }
        val frame = ByteArray(1000)
        repeat(6) { assertTrue(link.sendVideo(frame, 0, it == 0)) }
        val pings = List(6) { tv.pings.poll(5, SECONDS)!! }
        // Six frames wait for their PONG: more video is dropped, and a keyframe asked for once.
        assertFalse(link.sendVideo(frame, 0, true))
        assertFalse(link.sendVideo(frame, 0, true))
        assertEquals(1, asks)
        // Sleeping before the PONGs makes the measured round trip at least 20 ms, which shows the
        // PONGs were taken in.
        Thread.sleep(20)
        pings.forEach { tv.send(Proto.PONG, it) }
        waitUntil { link.rttMs >= 20 }
        // Once the PONGs are in, only a keyframe ends the skipping.
        do assertFalse(link.sendVideo(frame, 0, false)) while (!link.sendVideo(frame, 0, true))
        assertTrue(link.sendVideo(frame, 0, false))
        // A frame bigger than the limit is still accepted while little is unconfirmed; only the
        // frame after it is refused.
        assertTrue(link.sendVideo(ByteArray(1_600_000), 0, true))
        repeat(3) { tv.pings.poll(5, SECONDS)!! } // the last three frames are written
        assertFalse(link.sendVideo(frame, 0, true)) // over 1,500,000 bytes unconfirmed
        // The refusal started a new skip, so the keyframe callback has run twice in all.
        assertEquals(2, asks)
    }

    @Test
    fun audioIsDroppedWhileTheQueueIsBackedUp() {
        val tv = SilentTv()
        // 100 frames of 100,000 bytes are queued before the TV reads at all, and the test expects
        // only 1 to 50 of them to get through.
        repeat(100) { tv.link.sendAudio(ByteArray(100_000), 0) }
        tv.read()
        var seen = -1
        while (seen != tv.audio) { seen = tv.audio; Thread.sleep(500) } // until all that was queued is in
        assertTrue("${tv.audio} of 100", tv.audio in 1..50)
    }

    /** A TV that lets the sender in, then reads only after [read] and answers no PING by itself. */
    private class SilentTv {
        /**
         * A small receive buffer lets the socket fill quickly while nothing reads it.
         */
        private val server = ServerSocket(0).apply { receiveBufferSize = 32 * 1024 }
        val link = Link("127.0.0.1", server.localPort)
        lateinit var sock: Socket
        private lateinit var inp: DataInputStream
        val pings = LinkedBlockingQueue<ByteArray>()
        @Volatile var audio = 0

        init {
            // Accept runs on its own thread because connect blocks until WELCOME comes; join makes
            // sock and inp ready before the constructor returns.
            val welcome = thread {
                sock = server.accept()
                inp = DataInputStream(BufferedInputStream(sock.getInputStream()))
                // The HELLO is read and ignored, so any login is let in.
                Proto.read(inp)
                send(Proto.WELCOME, """{"ok":true}""".toByteArray())
            }
            link.connect("phone", null, null)
            welcome.join()
        }

        fun read() = thread(isDaemon = true) {
            // RunCatching ends the loop quietly once the socket closes.
            runCatching {
                while (true) Proto.read(inp).let { if (it.type == Proto.PING) pings.add(it.data) else if (it.type == Proto.AUDIO) audio++ }
            }
        }

        /**
         * Writes unbuffered with flags and pts zero; a PONG carries back the PING's own bytes.
         */
        fun send(type: Int, data: ByteArray) = Proto.write(DataOutputStream(sock.getOutputStream()), type, 0, 0, data)
    }
}
