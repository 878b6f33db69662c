/*
 * Builds the launcher LoginActivity under Robolectric and checks that app start stored its
 * settings: each value must equal its EVNOVIA_ environment variable, a client id must exist and
 * the sign-in button must show.
 */
package tr.gov.evnovia

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData

class AppStartTest : AppTestBase() {
    @Test
    fun launcherOpensLoginAfterAppStart() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // App.onCreate took the settings from native-lib and kept a client id
        assertEquals(System.getenv("EVNOVIA_API_KEY"), AppData.EBEACBBBAEP)
        assertEquals(System.getenv("EVNOVIA_AES_IV"), AESEncyption.iv)
        // Only non-emptiness is checked here, because no environment variable gives the client id.
        assertTrue(AppData.CLIENT_ID.isNotEmpty())
        assertEquals(System.getenv("EVNOVIA_API_URL"), AppData.API_URL)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.buttonLogin).visibility)
    }
}
