package app.tvcast.sender

import kotlin.concurrent.thread

/**
 * Stand-in for the phone's screen and sound encoders (MediaProjection and MediaCodec), a device
 * these machines lack. Its thread makes up frames at a steady rate: a keyframe first, then every
 * two seconds and on [requestKeyframe], smaller frames between, and audio; pts in microseconds.
 */
class ScreenEncoder(private val link: Link) {
    private val start = System.nanoTime()
    @Volatile private var running = true
    @Volatile private var keyWanted = true

    init {
        thread(name = "tvcast-encoder", isDaemon = true) {
            var lastKey = 0L
            while (running) {
                val pts = (System.nanoTime() - start) / 1000
                val key = keyWanted || pts - lastKey >= 2_000_000
                if (key) { keyWanted = false; lastKey = pts }
                link.sendVideo(ByteArray(if (key) 40_000 else 4_000) { it.toByte() }, pts, key)
                link.sendAudio(ByteArray(640), pts)
                Thread.sleep(33)
            }
        }
    }

    fun requestKeyframe() { keyWanted = true }

    fun stop() { running = false }
}
