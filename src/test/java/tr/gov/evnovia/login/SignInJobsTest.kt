/*
 * Drives the sign-in screen under Robolectric against a local server built from a JSON seed file,
 * through extension helpers that the other test files import too. reseed rebuilds that server from
 * an edited copy of the seed, and serverState and serverUser read its live fields by reflection,
 * so tests can change data the app fetches next. launcher, signInHome and homeController run in
 * that order: open LoginActivity and wait out its version-check dialog, fill the form, then wait
 * for either a started activity or an alert and build MainActivity from the captured intent. The
 * tests cover version gating, credential checks, remembered sign-in, biometric quick login and the
 * external links.
 */
package tr.gov.evnovia.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.adorsys.android.securestoragelibrary.SecurePreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.server.EvnoviaServer
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.main.MainActivity
import tr.gov.evnovia.util.AppData

/** Restarts the server stand-in on a copy of its data file that [edit] changed. */
fun AppTestBase.reseed(edit: (JsonObject) -> Unit) {
    // The seed is read fresh from a path relative to the working directory on every call, and only
    // the temp copy is written, so one test's edits never reach the file other tests read.
    val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
    edit(seed)
    val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
    // Shutting down first frees the port before the new server binds the same one from
    // EVNOVIA_PORT; the `!!` fails at once when that variable is unset.
    server.shutdown()
    // `server` is reassigned on the base class, so serverState and later helpers see the reseeded
    // instance.
    server = EvnoviaServer(System.getenv("EVNOVIA_PORT")!!.toInt(), file.toPath())
    server.start()
}

/** A field of the server stand-in's in-memory state (EvnoviaServer, or its Office model with [office]). */
fun AppTestBase.serverState(name: String, office: Boolean = false): Any {
    // Reflection with isAccessible reads private fields; a wrong name throws NoSuchFieldException
    // instead of returning null.
    fun Any.field(n: String) = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this)
    return if (office) server.field("office").field(name) else server.field(name)
}

/** The server's record of the user with this e-mail. */
fun AppTestBase.serverUser(email: String): JsonObject =
    (serverState("persons", true) as Map<*, *>).values.map { it as JsonObject }.first { it.get("Email")?.asString == email }

/** The alert dialog showing now and its message. */
fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
/**
 * The `!!` needs the dialog to have a standard message view; a dialog built from a custom view
 * alone would throw here.
 */
fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    // The click's handler is posted to the main looper; idling runs it so callers see its effects,
    // such as a started activity or a dismissed dialog, right away.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The titles of the home screen's tiles. */
fun MainActivity.tiles(): List<String> {
    val list = findViewById<RecyclerView>(R.id.recyclerView)
    // RecyclerView creates child views only after a measure and layout pass, which is forced here
    // at a fixed 1080x1920 size; only the tiles laid out in that area are counted and returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() }
}

/** Opens the launcher as the user does and waits for its version check. */
fun AppTestBase.launcher(): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // The wait also ends when no dialog was ever shown; a blocking update dialog keeps it waiting
    // until waitFor gives up.
    waitFor("version check") { ShadowDialog.getLatestDialog()?.isShowing != true }
    return login
}

/** Waits until [login] opened the home screen, then builds it as the system would and waits for its tiles. */
fun AppTestBase.homeController(login: LoginActivity): ActivityController<MainActivity> {
    // Either outcome ends the wait; the check on the next line then turns a failure alert into an
    // error carrying the alert's message instead of a timeout.
    waitFor("sign-in") { shadowOf(login).peekNextStartedActivity() != null || alert() != null }
    check(alert() == null) { "sign-in failed: ${alert()?.message()}" }
    // Robolectric records the started intent but does not launch it, so the home screen is built
    // here from that intent, keeping its extras.
    val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
    val main = home.get()
    // Loading counts as done when the adapter is set or the empty-state view is shown, so a user
    // without roles does not make this wait time out.
    waitFor("tiles") { main.findViewById<RecyclerView>(R.id.recyclerView).adapter != null || main.findViewById<View>(R.id.linear).visibility == View.VISIBLE }
    return home
}

fun AppTestBase.home(login: LoginActivity) = homeController(login).get()

/** Signs in from the launcher with e-mail and password, as a user does, and returns the home screen's controller. */
fun AppTestBase.signInHome(email: String, password: String, remember: Boolean = false): ActivityController<MainActivity> {
    val login = launcher()
    login.findViewById<EditText>(R.id.editMail).setText(email)
    login.findViewById<EditText>(R.id.editPassword).setText(password)
    // performClick toggles the switch, so remember-me is turned on only because a fresh launcher
    // starts with it off.
    if (remember) login.findViewById<SwitchCompat>(R.id.switchLogin).performClick()
    login.findViewById<View>(R.id.buttonLogin).performClick()
    return homeController(login)
}

fun AppTestBase.signIn(email: String, password: String, remember: Boolean = false) = signInHome(email, password, remember).get()

const val AYSE = "ayse.yilmaz@ministry.example"
const val ZEYNEP = "zeynep.kaya@ministry.example"

class SignInJobsTest : AppTestBase() {

    @Test
    fun versionBelowServersMinimumBlocksTheScreen() {
        // The minimum is set to 61 so the running build falls below it and the launcher must show
        // the blocking update dialog.
        reseed { it.getAsJsonObject("version").addProperty("AndroidMinVersion", "61") }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("update dialog") { alert() != null }
        val dialog = alert()!!
        assertEquals(controller.get().getString(R.string.uygulamayi_guncelle), dialog.message())
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the app's store page as a view intent instead of dismissing
        // the block.
        assertEquals("https://play.google.com/store/apps/details?id=tr.gov.evnovia", shadowOf(controller.get()).nextStartedActivity.dataString)
        // back from the store, the screen stays blocked
        controller.pause().resume()
        // `!==` demands a new dialog instance, proving the check runs again on resume and not that
        // the old dialog merely stayed open.
        waitFor("blocked again") { alert() != null && alert() !== dialog }
    }

    @Test
    fun newerCurrentVersionOffersUpdateAndLaterGoesOn() {
        reseed { it.getAsJsonObject("version").addProperty("AndroidCurrentVersion", "61") }
        // Puts the e-mail under the secure key the launcher reads for a remembered user, as the
        // wait at the end of this test shows.
        SecurePreferences.setValue(RuntimeEnvironment.getApplication(), "c7ebc", AYSE)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("update dialog") { alert() != null }
        val mail = login.findViewById<EditText>(R.id.editMail)
        assertEquals("Yeni bir güncelleme mevcut.", alert()!!.message())
        // The field stays empty while the optional update dialog is up; the stored e-mail is
        // filled in only after the negative button is pressed.
        assertEquals("", mail.text.toString())
        alert()!!.press(AlertDialog.BUTTON_NEGATIVE)
        waitFor("stored user") { mail.text.toString() == AYSE }
    }

    @Test
    fun signInOpensHomeWithNameUnitAndATilePerRole() {
        val login = launcher()
        val mail = login.findViewById<EditText>(R.id.editMail)
        mail.setText("ayse.yilmaz")
        login.findViewById<EditText>(R.id.editPassword).apply { requestFocus(); setText("Ayse.2025") }
        // Typing only the part before the @ and moving focus to the password field makes the
        // screen append the domain, giving the full address.
        assertEquals(AYSE, mail.text.toString())
        login.findViewById<View>(R.id.buttonLogin).performClick()
        val main = home(login)
        assertEquals("Ayşe Yılmaz", main.findViewById<TextView>(R.id.txtUserName).text.toString())
        assertEquals("Bilgi İşlem Dairesi Başkanlığı", main.findViewById<TextView>(R.id.txtUserMail).text.toString())
        // One tile per role of the seeded unit, in adapter order, so adding or removing a role in
        // the seed changes this list.
        assertEquals(listOf("BELGELER", "İZİN TALEP VE TAKİP", "İZİN ONAY", "PERSONEL RAPOR"), main.tiles())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = launcher()
        login.findViewById<EditText>(R.id.editMail).setText(AYSE)
        login.findViewById<EditText>(R.id.editPassword).setText("yanlis")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        waitFor("alert") { alert() != null }
        assertEquals("Kullanıcı adı veya şifre hatalı.", alert()!!.message())
        // nextStartedActivity is null when nothing was started, so a rejected sign-in never leaves
        // the launcher.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun emptyFieldsShowTheirErrors() {
        val login = launcher()
        login.findViewById<View>(R.id.buttonLogin).performClick()
        val mail = login.findViewById<TextInputLayout>(R.id.inputMail)
        // Both errors appear after one click, so validation checks every field instead of stopping
        // at the first.
        assertEquals(login.getString(R.string.error_email_format), mail.error)
        assertEquals(login.getString(R.string.error_password_format), login.findViewById<TextInputLayout>(R.id.inputPassword).error)
        login.findViewById<EditText>(R.id.editMail).setText("a")
        // Typing into the mail field clears its error at once, without pressing the button again.
        assertNull(mail.error)
    }

    @Test
    fun testUserIsMovedToTheTestServiceAndSignedIn() {
        val main = signIn("deneme.kullanici@ministry.example", "Deneme.2025")
        // Signing in as the test account sets the global AppData.IS_TEST_USER flag before the home
        // screen opens.
        assertTrue(AppData.IS_TEST_USER)
        assertEquals("Deneme Kullanıcı", main.findViewById<TextView>(R.id.txtUserName).text.toString())
    }

    @Test
    fun rememberMePrefillsTheMailAndSignsInNextStart() {
        signIn(AYSE, "Ayse.2025", remember = true)
        // No fields are filled here: with remember-me on, the new launcher signs in by itself, and
        // home() only waits for the activity it starts.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val main = home(login)
        assertEquals(AYSE, login.findViewById<EditText>(R.id.editMail).text.toString())
        assertEquals("Ayşe Yılmaz", main.findViewById<TextView>(R.id.txtUserName).text.toString())
    }

    @Test
    fun quickLoginWaitsForTheBiometricPromptWhereSupported() {
        signIn(ZEYNEP, "Zeynep.2025", remember = true)
        // Declaring fingerprint support makes the next launcher show a biometric prompt instead of
        // signing in straight away.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Nothing is started while the prompt is open; only a successful authentication lets the
        // stored sign-in go on.
        assertNull(shadowOf(login).peekNextStartedActivity())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("Zeynep Kaya", home(login).findViewById<TextView>(R.id.txtUserName).text.toString())
    }

    @Test
    fun linksOpenTheirPages() {
        val login = launcher()
        val pages = listOf(R.id.linearPassword, R.id.linearGizlilik, R.id.linearIletisim).map {
            login.findViewById<View>(it).performClick()
            // nextStartedActivity removes each intent as it reads it, so the three clicks yield
            // three separate intents in click order.
            shadowOf(login).nextStartedActivity.let { intent -> assertEquals(Intent.ACTION_VIEW, intent.action); intent.dataString }
        }
        assertEquals(listOf("https://accounts.example/IBYetki/SifreIslemleri.aspx", "https://www.ministry.example/gizlilik-politikasi",
            "https://www.ministry.example/iletisim"), pages)
    }
}
