package tr.gov.evnovia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.main.MainActivity

/**
 * The start command (README): the host's part and no more. Starts the server stand-in, then App and the
 * launcher LoginActivity under Robolectric; with EVNOVIA_EMAIL and EVNOVIA_PASSWORD set it signs in as a
 * user would and goes on to the home screen. Writes target/screen.png and prints the texts shown.
 * Not a test (surefire's default names leave it out): `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
class Start : AppTestBase() {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("login screen") { true }
        val email = System.getenv("EVNOVIA_EMAIL")
        if (!email.isNullOrEmpty()) {
            screen.findViewById<EditText>(R.id.editMail).setText(email)
            screen.findViewById<EditText>(R.id.editPassword).setText(System.getenv("EVNOVIA_PASSWORD") ?: "")
            screen.findViewById<View>(R.id.buttonLogin).performClick()
            val login = screen
            waitFor("sign-in") { login.isFinishing || org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null }
            if (org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null) {
                screen = next(login, MainActivity::class.java)
                waitFor("home screen") { true }
            }
        }
        show(screen)
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName} (target/screen.png)")
        texts(root).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        view is TextView && !view.hint.isNullOrBlank() -> listOf("[${view.hint}]")
        else -> emptyList()
    }
}
