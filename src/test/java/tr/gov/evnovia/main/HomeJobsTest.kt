/*
 * Checks the home screen after a real sign-in through the shared helpers: tile navigation, the
 * empty state, reloading on return from the profile, sign-out, push-token registration and the
 * exit service. Several tests change the server's live user record through serverUser and then
 * pause and resume or wait, so the app's next fetch sees the change. app and prefs are getters
 * read fresh on each use, and the preference file and secure keys named here are the ones the app
 * writes and clears.
 */
package tr.gov.evnovia.main

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import de.adorsys.android.securestoragelibrary.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.login.AYSE
import tr.gov.evnovia.login.ZEYNEP
import tr.gov.evnovia.login.alert
import tr.gov.evnovia.login.press
import tr.gov.evnovia.login.reseed
import tr.gov.evnovia.login.serverState
import tr.gov.evnovia.login.serverUser
import tr.gov.evnovia.login.signIn
import tr.gov.evnovia.login.signInHome
import tr.gov.evnovia.login.tiles
import tr.gov.evnovia.ui.dashboard.DashboardActivity
import tr.gov.evnovia.ui.employee_report.EmployeeReportActivity
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.permission.approval.EmployeesPermissionListActivity
import tr.gov.evnovia.ui.permission.request.PermissionRequestActivity
import tr.gov.evnovia.ui.profile.ProfileActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.ExitAppService

class HomeJobsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The file name must match the one the app writes, or the emptiness checks below would pass
     * without proving anything.
     */
    private val prefs get() = app.getSharedPreferences("e_icisleri", Context.MODE_PRIVATE)

    @Test
    fun eachTileOpensItsScreen() {
        val main = signIn(AYSE, "Ayse.2025")
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val opened = main.tiles().indices.map {
            // Children are clicked by position after tiles() laid the list out, and each started
            // intent is consumed before the next click.
            list.getChildAt(it).performClick()
            shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(DashboardActivity::class, PermissionRequestActivity::class, EmployeesPermissionListActivity::class,
            EmployeeReportActivity::class).map { it.java.name }, opened)
    }

    @Test
    fun userWithoutRolesSeesTheEmptyState() {
        // Empties the roles of this user's first unit in the seed before the server restarts, so
        // sign-in still succeeds but yields no tiles.
        reseed { seed -> seed.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("Email")?.asString == ZEYNEP }
            .getAsJsonArray("Units")[0].asJsonObject.add("Roles", JsonArray()) }
        val main = signIn(ZEYNEP, "Zeynep.2025")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.linear).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun headerOpensProfileAndTheTilesReloadOnReturn() {
        val home = signInHome(ZEYNEP, "Zeynep.2025")
        val main = home.get()
        main.findViewById<View>(R.id.linearLayout).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Changes the server's in-memory record directly instead of reseeding, so the session
        // survives; this role takes the user from two tiles to three.
        serverUser(ZEYNEP).getAsJsonArray("Units")[0].asJsonObject.getAsJsonArray("Roles").add("IzinOnayAnaSayfa")
        // Pausing and resuming stands for returning from the profile screen, which is what makes
        // the home screen reload its tiles.
        home.pause().resume()
        waitFor("reload") { main.tiles().size == 3 }
    }

    @Test
    fun signOutEndsTheSessionAndClearsWhatWasKept() {
        val main = signIn(AYSE, "Ayse.2025", remember = true)
        main.findViewById<View>(R.id.btnLogout).performClick()
        alert()!!.press(AlertDialog.BUTTON_POSITIVE)
        // Sign-out completes asynchronously, so the test waits for the activity to finish before
        // checking what was cleared.
        waitFor("back to login") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(prefs.all.isEmpty())
        assertEquals("", SecurePreferences.getStringValue(app, "c7ebc", ""))
        assertEquals("", SecurePreferences.getStringValue(app, "dcc3b5", ""))
        // The server's session map no longer holds this client's id, so sign-out reached the
        // server and not only local storage.
        assertFalse((serverState("sessions") as Map<*, *>).containsKey(AppData.CLIENT_ID))
    }

    @Test
    fun homeRegistersThePushTokenAndMakesTheChannels() {
        val main = signIn(AYSE, "Ayse.2025")
        // `.result` throws if the token task has not completed, so this relies on the token being
        // resolved by this point.
        val token = FirebaseMessaging.getInstance().token.result
        waitFor("token on the server") { serverUser(AYSE).get("PushToken")?.asString == token }
        // Names are turned into strings so the CharSequence type the system returns does not
        // affect the map comparison.
        val channels = main.getSystemService(NotificationManager::class.java).notificationChannels.associate { it.id to it.name.toString() }
        assertEquals(mapOf("e-icisleri-document" to "Evrak Bilgilendirme", "e-icisleri-izin" to "İzim işlemleri Bilgilendirme"), channels)
    }

    @Test
    fun exitAppServiceClearsTheSessionButKeepsRememberMe() {
        val main = signIn(AYSE, "Ayse.2025", remember = true)
        // Signing in with remember-me has the home screen start ExitAppService, captured here
        // without running it.
        val started = shadowOf(main).nextStartedService
        assertEquals(ExitAppService::class.java.name, started.component!!.className)
        assertTrue(prefs.contains(AppData.S_USER))
        // the user swipes the app away
        Robolectric.buildService(ExitAppService::class.java, started).create().startCommand(0, 1).get().onTaskRemoved(started)
        // The wait ends only when the remember-me switch key is the single key left in the file.
        waitFor("cleared") { prefs.all.keys == setOf(AppData.KEY_LOGIN_SWITCH) }
        assertTrue(prefs.getBoolean(AppData.KEY_LOGIN_SWITCH, false))
    }
}
