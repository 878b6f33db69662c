/*
 * Runs the profile screen end to end after signing in with the shared helpers. It reads the
 * profile rows, switches the active unit through the authorised-units sheet, switches notification
 * types and opens the card signature screen from a certificate stored beforehand. Rows are found
 * by their title text, and what the server stored is checked through server.record. The second
 * test reseeds the office with an empty list of document notification types and collects whatever
 * reaches RxJava's global error handler. A finally block then restores the default handler so that
 * later tests do not inherit it.
 */
package tr.gov.evnovia.profile

import android.content.Context
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import io.reactivex.plugins.RxJavaPlugins
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.login.reseed
import tr.gov.evnovia.login.signInHome
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.sign.record
import tr.gov.evnovia.sign.row
import tr.gov.evnovia.sign.text
import tr.gov.evnovia.ui.profile.ProfileActivity
import tr.gov.evnovia.ui.profile.UserAuthorizedListFragment

class ProfileJobsTest : AppTestBase() {

    /** The profile row titled [title]. */
    private fun ProfileActivity.row(title: String): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // The sequence builds rows only up to the first match. The safe call skips rows that have
        // no txtTitle.
        return (0 until list.adapter!!.itemCount).asSequence().map { list.row(it) }.first { it.findViewById<TextView>(R.id.txtTitle)?.text == title }
    }

    /** A card certificate for [name], as the card-reader screens store it. */
    private fun defineCardSignature(name: String) {
        // The key pair signs the certificate, and the subject holds the given name. Validity runs
        // from now for 365 days of 86400000 ms.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val cert = JcaX509v3CertificateBuilder(X500Name("CN=Deneme Kök Sertifika"), BigInteger.TEN, Date(), Date(System.currentTimeMillis() + 86400000L * 365),
            X500Name("CN=$name"), keys.public).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
        // The certificate goes into cardReaderSettings as base64 together with subjectName. commit
        // writes synchronously, before the screens read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).edit()
            .putString("certificateBase64", Base64.encodeToString(cert, Base64.DEFAULT)).putString("subjectName", name).commit()
    }

    @Test
    fun profileSwitchesUnitAndNotificationsAndOpensTheSignature() {
        // The certificate is stored before sign-in, so the profile's signature row already shows
        // the name.
        defineCardSignature("Ayşe Yılmaz")
        val home = signInHome("ayse.yilmaz@ministry.example", "Ayse.2025")
        val tiles = home.get().findViewById<RecyclerView>(R.id.recyclerView)
        // This user's first unit shows 4 home tiles. After the unit switch the count drops to 2.
        waitFor("home tiles") { tiles.adapter?.itemCount == 4 }
        home.get().findViewById<View>(R.id.btnProfile).performClick()
        val profile = next(home.get(), ProfileActivity::class.java)
        waitFor("profile") { profile.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        assertEquals("Bilgi İşlem Dairesi Başkanlığı", profile.row("Aktif Birim").text(R.id.txtValue))
        assertEquals("10000000146", profile.row("TC Kimlik No:").text(R.id.txtValue))
        assertEquals("Ayşe Yılmaz", profile.row("Tanımlı e-İmza").text(R.id.txtValue))

        // the active unit, picked from the authorised units
        profile.row("Aktif Birim").performClick()
        waitFor("unit list") { profile.supportFragmentManager.fragments.any { it is UserAuthorizedListFragment } }
        val sheet = profile.supportFragmentManager.fragments.first { it is UserAuthorizedListFragment } as UserAuthorizedListFragment
        val units = sheet.dialog!!.findViewById<RecyclerView>(R.id.listView)
        waitFor("units") { units.adapter?.itemCount == 2 }
        // The second listed unit is picked; the active-unit row then shows its name.
        units.row(1).findViewById<View>(R.id.txtName).performClick()
        waitFor("unit change") { profile.row("Aktif Birim").text(R.id.txtValue) == "Personel Genel Müdürlüğü" }

        // a notification type switched off; it stays off, and the others on, when the list is scrolled up and back
        val push = { server.record("persons", 1).getAsJsonArray("Push").map { it.asInt } }
        profile.row("Uyarı hatırlatma").findViewById<SwitchCompat>(R.id.checkbox).performClick()
        waitFor("notification types") { push() == listOf(1, 2, 11, 12) }
        profile.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        val shown = listOf("Evrak gelişi", "Geri gönderilen evrak", "Uyarı hatırlatma", "İzin talebi", "İzin onayı")
            .map { profile.row(it).findViewById<SwitchCompat>(R.id.checkbox).isChecked }
        // Of the five switches, only the one turned off reads unchecked.
        assertEquals(listOf(true, true, false, true, true), shown)

        // the signature row shows the stored card certificate
        profile.row("Tanımlı e-İmza").performClick()
        val signature = next(profile, InitialActivity::class.java)
        assertEquals(View.VISIBLE, signature.findViewById<View>(R.id.cardview).visibility)
        assertEquals("Ayşe Yılmaz", signature.text(R.id.txtSubjectCommonName))
        // With a stored certificate the card details are shown and the define button is disabled.
        assertFalse(signature.findViewById<View>(R.id.btnImzaTanimla).isEnabled)

        // back home: the header and the tiles follow the new unit
        home.pause().resume()
        assertEquals("Personel Genel Müdürlüğü", home.get().text(R.id.txtUserMail))
        waitFor("tiles of the new unit") { tiles.adapter?.itemCount == 2 }
    }

    @Test
    fun withNoDocumentNotificationTypesALeaveNotificationIsSwitched() {
        // the office has no document notification types, so the server sends that list as null
        reseed { it.getAsJsonObject("notificationTypes").add("Document", JsonArray()) }
        val home = signInHome("mehmet.demir@ministry.example", "Mehmet.2025")
        home.get().findViewById<View>(R.id.btnProfile).performClick()
        val profile = next(home.get(), ProfileActivity::class.java)
        waitFor("profile") { profile.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        // an exception in the answer's handling reaches RxJava's error handler, which ends the app on a device
        val crashes = mutableListOf<Throwable>()
        // Every error that reaches the global handler is collected instead of being thrown on.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            profile.row("İzin onayı").findViewById<SwitchCompat>(R.id.checkbox).performClick()
            waitFor("notification types") { server.record("persons", 2).getAsJsonArray("Push").map { it.asInt } == listOf(1, 2, 11, 12) }
            waitFor { true }
            assertEquals(emptyList<Throwable>(), crashes)
            // The switch must still be on after the answer, and no error may have reached the
            // handler.
            assertEquals(true, profile.row("İzin onayı").findViewById<SwitchCompat>(R.id.checkbox).isChecked)
        } finally {
            // Resetting the handler to null restores RxJava's default handling for later tests.
            RxJavaPlugins.setErrorHandler(null)
        }
    }
}
