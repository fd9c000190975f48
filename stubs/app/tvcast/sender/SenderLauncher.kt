package app.tvcast.sender

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app under Robolectric as the home screen does, and plays the user: types -Dhost and
 * -Dpin, taps Cast, prints each new status for -Dseconds, taps Stop. Run with -Dtest=SenderLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class SenderLauncher {
    @Test
    fun run() {
        val screen = Screen.launch()
        screen.address.setText(System.getProperty("host", "127.0.0.1"))
        screen.pin.setText(System.getProperty("pin", ""))
        screen.button.performClick()
        var shown = ""
        repeat(10 * System.getProperty("seconds", "10").toInt()) {
            screen.idle(100)
            if (screen.status != shown) shown = screen.status.also(::println)
        }
        if (screen.button.text == "Stop") screen.button.performClick()
        println(screen.status)
    }
}

/** The start screen as a user sees it: MainActivity's views in their order. */
class Screen(activity: Activity) {
    private val root = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val address = root.getChildAt(0) as EditText
    val pin = root.getChildAt(1) as EditText
    val button = root.getChildAt(2) as Button
    val status get() = (root.getChildAt(3) as TextView).text.toString()

    /** Lets [ms] pass for the app's threads and its main looper. */
    fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    companion object {
        /** Starts the app as the home screen does, through its launcher intent. */
        fun launch(): Screen {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Screen(Robolectric.buildActivity(type, intent).setup().get())
        }
    }
}
