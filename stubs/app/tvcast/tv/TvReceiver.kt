package app.tvcast.tv

import app.tvcast.Proto
import org.json.JSONObject
import java.io.*
import java.net.*
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Stand-in for the TV app, which this repository does not hold: a plain receiver over [Proto].
 * It lets a sender in without a PIN, with the right PIN (handing out a token) or with a token it
 * handed out; answers every PING with a PONG; counts the media it gets; and asks for a keyframe
 * while video comes without one. `key` and `bye` on standard input send KEY_REQ and BYE.
 */
class TvReceiver(port: Int = Proto.TCP_PORT, private val pin: String? = null, val log: (String) -> Unit = ::println) {
    private val server = ServerSocket(port)
    val port get() = server.localPort
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var current: Socket? = null

    fun serve() {
        while (true) server.accept().let { thread(isDaemon = true) { session(it) } }
    }

    fun requestKeyframe() { current?.let { send(it, Proto.KEY_REQ) } }

    fun bye() {
        val s = current ?: return
        current = null
        send(s, Proto.BYE)
        log("sent BYE")
        s.close()
    }

    private fun send(s: Socket, type: Int, data: ByteArray = ByteArray(0)) = synchronized(s) {
        runCatching { DataOutputStream(BufferedOutputStream(s.getOutputStream())).run { Proto.write(this, type, 0, 0, data); flush() } }
    }

    private fun session(s: Socket): Unit = s.use {
        val inp = DataInputStream(BufferedInputStream(s.getInputStream()))
        val hello = JSONObject(String(Proto.read(inp).takeIf { it.type == Proto.HELLO }?.data ?: return))
        val device = hello.optString("device")
        val welcome = JSONObject().put("ok", true)
        when {
            pin == null || hello.optString("token") in tokens -> {}
            hello.optString("pin") == pin -> welcome.put("token", UUID.randomUUID().toString().also { tokens += it })
            else -> {
                send(s, Proto.WELCOME, """{"ok":false,"error":"wrong PIN"}""".toByteArray())
                return log("refused $device: wrong PIN")
            }
        }
        send(s, Proto.WELCOME, welcome.toString().toByteArray())
        current = s
        log("connected: $device")
        var video = 0; var keys = 0; var audio = 0; var videoBytes = 0L; var audioBytes = 0L
        try {
            while (true) {
                val p = Proto.read(inp)
                when (p.type) {
                    Proto.PING -> send(s, Proto.PONG, p.data)
                    Proto.VIDEO -> {
                        videoBytes += p.data.size
                        if (p.flags and Proto.F_KEY != 0) { if (keys++ == 0) log("first keyframe") }
                        else if (keys == 0) send(s, Proto.KEY_REQ) // nothing to decode from yet
                        if (++video % 100 == 0) log("video $video frames ($keys key) $videoBytes bytes, audio $audio frames $audioBytes bytes")
                    }
                    Proto.AUDIO -> { audio++; audioBytes += p.data.size }
                    Proto.BYE -> return log("$device said BYE")
                }
            }
        } catch (e: Exception) {
            if (current === s) log("connection lost: $e")
        } finally {
            if (current === s) current = null
        }
    }
}

/** Arguments: `--port N` (default [Proto.TCP_PORT]) and `--pin PIN` (default none). */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val tv = TvReceiver(arg("--port")?.toInt() ?: Proto.TCP_PORT, arg("--pin"))
    tv.log("TV stand-in listening on port ${tv.port}")
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach { if (it.trim() == "key") tv.requestKeyframe() else if (it.trim() == "bye") tv.bye() }
    }
    tv.serve()
}
