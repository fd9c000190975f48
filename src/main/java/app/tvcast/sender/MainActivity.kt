package app.tvcast.sender

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.tvcast.Proto
import kotlin.concurrent.thread

/**
 * The app's start: the TV's address and PIN, a Cast / Stop button and a status line.
 * Cast connects a [Link] off the main thread and feeds it from the [ScreenEncoder].
 */
class MainActivity : Activity() {
    private lateinit var address: EditText
    private lateinit var pin: EditText
    private lateinit var button: Button
    private lateinit var status: TextView
    private var link: Link? = null
    private var encoder: ScreenEncoder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        address = EditText(this).apply { hint = "TV address" }
        pin = EditText(this).apply { hint = "PIN" }
        button = Button(this).apply { text = "Cast"; setOnClickListener { if (link == null) cast() else stop("Stopped") } }
        status = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(address, pin, button, status).forEach(::addView)
        })
    }

    override fun onDestroy() {
        stop("Stopped")
        super.onDestroy()
    }

    private fun cast() {
        val host = address.text.toString().trim()
        if (host.isEmpty()) { status.text = "Enter the TV's address"; return }
        val prefs = getSharedPreferences("tvcast", MODE_PRIVATE)
        val token = prefs.getString("token:$host", null)
        val pinText = pin.text.toString()
        val l = Link(host, Proto.TCP_PORT)
        link = l
        l.onNeedKeyframe = { encoder?.requestKeyframe() }
        l.onClosed = { why -> runOnUiThread { ended(l, "Closed: $why") } }
        button.text = "Stop"
        status.text = "Connecting to $host"
        thread(isDaemon = true) {
            val reply = try {
                l.connect(Build.MODEL, token, pinText)
            } catch (e: Exception) {
                return@thread runOnUiThread { ended(l, "Cannot connect: ${e.message ?: e}") }
            }
            runOnUiThread {
                if (!reply.optBoolean("ok")) ended(l, "Refused: ${reply.optString("error")}")
                else if (link === l) {
                    // The token lets this phone come back to the same TV without the PIN.
                    reply.optString("token").takeIf { it.isNotEmpty() }?.let { prefs.edit().putString("token:$host", it).apply() }
                    encoder = ScreenEncoder(l)
                    showCasting(l, host)
                } else l.close() // stopped while connecting
            }
        }
    }

    /** Refreshes the status once a second while [l] is the link in use. */
    private fun showCasting(l: Link, host: String) {
        if (link !== l) return
        status.text = "Casting to $host, round trip ${l.rttMs} ms"
        status.postDelayed({ showCasting(l, host) }, 1000)
    }

    // A link that was stopped meanwhile has nothing left to show.
    private fun ended(l: Link, why: String) {
        if (link === l) stop(why)
    }

    private fun stop(why: String) {
        encoder?.stop()
        encoder = null
        link?.close()
        link = null
        button.text = "Cast"
        status.text = why
    }
}
