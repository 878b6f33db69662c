package tr.gov.evnovia

import android.app.Activity
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.gov.evnovia.server.EvnoviaServer

/** Runs each test against a fresh server stand-in on the port that the native-lib settings name. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: EvnoviaServer

    @Before
    fun startServer() {
        // FileProvider keeps the roots it read in a static map; each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = EvnoviaServer(System.getenv("EVNOVIA_PORT")!!.toInt())
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Lets the main looper and the app's background requests run until [done] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The activity that [from] started last, built and resumed as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == type.name) { "expected ${type.name}, got ${intent?.component}" }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get()
    }
}
