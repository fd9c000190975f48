/*
 * Plays a user through the launcher screen against a TvReceiver on the fixed Proto.TCP_PORT with
 * PIN 1234: an empty address, a wrong PIN, a cast, Stop, and a second cast on the saved token.
 * Each poll idles 20 ms so that the results the link thread posts to the main looper are run.
 */
package app.tvcast.sender

import app.tvcast.Proto
import app.tvcast.tv.TvReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherIcon() = assertEquals(R.mipmap.ic_launcher, RuntimeEnvironment.getApplication().applicationInfo.icon)

    @Test
    fun castToTheTv() {
        val lines = CopyOnWriteArrayList<String>()
        val tv = TvReceiver(Proto.TCP_PORT, "1234", lines::add)
        thread(isDaemon = true) { tv.serve() }
        val screen = Screen.launch()
        screen.button.performClick()
        assertEquals("Enter the TV's address", screen.status)
        screen.address.setText("127.0.0.1")
        screen.pin.setText("0000")
        screen.button.performClick()
        // The refusal arrives on a worker thread and is posted to the UI, after which the button
        // reads Cast again.
        waitUntil { screen.idle(20); screen.status == "Refused: wrong PIN" }
        assertEquals("Cast", screen.button.text)
        screen.pin.setText("1234")
        screen.button.performClick()
        waitUntil { screen.idle(20); screen.status.startsWith("Casting to 127.0.0.1") && "first keyframe" in lines }
        screen.button.performClick()
        // Stop closes the link, and the TV logs BYE under the device name Robolectric gives
        // Build.MODEL.
        waitUntil { "robolectric said BYE" in lines }
        screen.pin.setText("") // the token from the last WELCOME stands in for the PIN
        screen.button.performClick()
        waitUntil { screen.idle(20); screen.status.startsWith("Casting") }
    }
}
