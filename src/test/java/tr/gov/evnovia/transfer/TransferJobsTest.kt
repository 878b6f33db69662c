/*
 * Robolectric tests drive the transfer and send-back screens against the test server. Each test
 * signs in, opens a document or list through the document package's helpers, and acts on views,
 * menus, dialogs and popups as a user would. It polls with waitFor wherever the screen answers
 * asynchronously. Each test then checks the alert or toast text, the count of bus events gathered
 * just before the action, and whether the document number shows in the expected list of another
 * user.
 */
package tr.gov.evnovia.transfer

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.route.DocumentPerson
import tr.gov.evnovia.document.AYSE
import tr.gov.evnovia.document.MEHMET
import tr.gov.evnovia.document.ZEYNEP
import tr.gov.evnovia.document.busEvents
import tr.gov.evnovia.document.numbersIn
import tr.gov.evnovia.document.openDocument
import tr.gov.evnovia.document.openList
import tr.gov.evnovia.document.rows
import tr.gov.evnovia.document.sheet
import tr.gov.evnovia.document.signIn
import tr.gov.evnovia.ui.document.DocumentListDetailActivity
import tr.gov.evnovia.ui.havale.HavaleActivity
import tr.gov.evnovia.ui.send_back.SendBackActivity

/**
 * RecyclerView creates views only for rows that fit on screen; the tall screen lets every transfer
 * row be laid out, which havaleRows waits for.
 */
@Config(qualifiers = "h1200dp")
class TransferJobsTest : AppTestBase() {

    private fun havaleRows(havale: HavaleActivity): Map<String, View> {
        val recycler = havale.findViewById<RecyclerView>(R.id.recycler)
        // Polls until each adapter item has a child view, so a row missing from the map is not
        // just off screen.
        waitFor("transfer places") { recycler.adapter != null && recycler.childCount == recycler.adapter!!.itemCount }
        // associateBy keeps the screen order, which the first test compares as a list; headers
        // come in as rows too, and a repeated name would keep only its last row.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.txtName).text.toString() }
    }

    private fun openHavale(): HavaleActivity {
        signIn(AYSE)
        val doc = openDocument("GelenIslemiSurenIB", "3302")
        sheet(doc, R.id.ButtonHavaleEtVisible).performClick()
        return next(doc, HavaleActivity::class.java)
    }

    /** Signs in, opens the document and taps "Geri Gönder" in its sheet, which asks for the route's persons first. */
    private fun sendBackScreen(email: String, type: String, no: String): SendBackActivity {
        signIn(email)
        val doc = openDocument(type, no)
        sheet(doc, R.id.ButtonGeriVisible).performClick()
        // The screen is started only after the persons are fetched, so this polls before next is
        // called.
        waitFor("person list") { shadowOf(doc).peekNextStartedActivity() != null }
        return next(doc, SendBackActivity::class.java)
    }

    /** Waits for the alert the screen shows, and gives its message. */
    private fun alert(): AlertDialog {
        // The latest dialog may still be an earlier or dismissed one, so this waits until it is an
        // AlertDialog that is showing.
        waitFor("alert") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Writes the reason and sends; on success the alert's button closes the screen after the list event. */
    private fun sendBack(screen: SendBackActivity, reason: String) {
        screen.findViewById<EditText>(R.id.edtDescription).setText(reason)
        // Taken before the click so that the single event checked at the end comes from this send.
        val events = busEvents()
        screen.findViewById<View>(R.id.btnSend).performClick()
        val alert = alert()
        // A failing send would show another message and stop the test here, before any button is
        // pressed.
        assertEquals(screen.getString(R.string.EvrakGeriGonderildi), alert.message())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("screen closed") { screen.isFinishing }
        assertEquals(1, events.size)
    }

    @Test
    fun transferGoesToTheChosenUnitAndPersonWithGeregiOrBilgi() {
        val havale = openHavale()
        assertEquals(listOf("Favori İç Birimler", "Personel Genel Müdürlüğü", "Yazılım Geliştirme Şube Müdürlüğü", "Favori Personeller",
            "Mehmet Demir - Şube Müdürü", "Zeynep Kaya - Mühendis", "Favori Dış Birimler", "Çevre ve Şehircilik Bakanlığı", "Sağlık Bakanlığı"),
            havaleRows(havale).keys.toList())
        havaleRows(havale)["Zeynep Kaya - Mühendis"]!!.findViewById<View>(R.id.linearSwitch).performClick()
        val rows = havaleRows(havale)
        // The switch flips a place from Gereği to Bilgi; the unit, left alone, keeps Gereği, as
        // the distribution check at the end shows.
        assertEquals("Bilgi", rows["Zeynep Kaya - Mühendis"]!!.findViewById<TextView>(R.id.txtSwitch).text.toString())
        rows["Zeynep Kaya - Mühendis"]!!.findViewById<CheckBox>(R.id.checkBox).performClick()
        rows["Yazılım Geliştirme Şube Müdürlüğü"]!!.findViewById<CheckBox>(R.id.checkBox).performClick()
        // Only the person falls under the Favori Personeller header, so its count is 1 although
        // two places are ticked.
        assertEquals("1 seçildi", havaleRows(havale)["Favori Personeller"]!!.findViewById<TextView>(R.id.txtCount).text.toString())

        val events = busEvents()
        shadowOf(havale).clickMenuItem(R.id.menuHavaleEt)
        waitFor("transfer") { havale.isFinishing }
        assertEquals(havale.getString(R.string.havale_basarili), ShadowToast.getTextOfLatestToast())
        assertEquals(1, events.size)

        assertTrue("3302" in numbersIn(MEHMET, "HavaleOnayiBekleyenIB"))
        signIn(ZEYNEP)
        val zeynep = openDocument("GelenIslemiSurenIB", "3302") // in her list, with the choice of each place

        zeynep.findViewById<View>(R.id.linearDocumentDistributionList).performClick()
        val places = next(zeynep, DocumentListDetailActivity::class.java)
        val recycler = places.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly two rows are expected, one per chosen place, in the order the pair list below
        // compares.
        waitFor("distribution") { recycler.childCount == 2 }
        val texts = (0 until 2).map { recycler.getChildAt(it) }.map { it.findViewById<TextView>(R.id.txtFirst).text.toString() to it.findViewById<TextView>(R.id.txtSecond).text.toString() }
        assertEquals(listOf("Yazılım Geliştirme Şube Müdürlüğü" to "Gereği", "Zeynep Kaya - Mühendis" to "Bilgi"), texts)
    }

    @Test
    fun transferWithNoPlaceChosenIsStoppedWithAnAlert() {
        val havale = openHavale()
        // Called only to wait until the places are loaded, so that the menu is pressed on a loaded
        // list and the alert comes from the empty choice.
        havaleRows(havale)
        shadowOf(havale).clickMenuItem(R.id.menuHavaleEt)
        assertEquals("Lütfen listeden bir seçim yapınız.", alert().message())
        assertFalse(havale.isFinishing)
    }

    @Test
    fun transferMenuWithoutThePlacesSendsNothing() {
        signIn(AYSE)
        val doc = openDocument("GelenIslemiSurenIB", "3302")
        // With the server down after the document is open, the request for the transfer places
        // fails; the alert awaited below comes from that failure, and the menu must then do
        // nothing.
        server.shutdown()
        sheet(doc, R.id.ButtonHavaleEtVisible).performClick()
        val havale = next(doc, HavaleActivity::class.java)
        alert()
        shadowOf(havale).clickMenuItem(R.id.menuHavaleEt)
        assertFalse(havale.isFinishing)
    }

    @Test
    fun sendBackToAChosenPersonOnTheRoute() {
        val screen = sendBackScreen(MEHMET, "ParafBekleyenIB", "1201")
        // The spinner's preselected person is checked before sending, so the send-back goes to
        // that person, whose list is checked at the end.
        assertEquals("Zeynep Kaya", (screen.findViewById<Spinner>(R.id.spinner).selectedItem as DocumentPerson).personelAdSoyad)
        sendBack(screen, "Ek eksik.")
        assertTrue("1201" in numbersIn(ZEYNEP, "ParafBekleyenIB"))
    }

    @Test
    fun sendBackWithoutAReasonIsRefusedByTheServer() {
        val screen = sendBackScreen(MEHMET, "ParafBekleyenIB", "1201")
        // No reason is written; the refusal still yields one event, yet the screen stays open and
        // the document stays in the sender's own list.
        val events = busEvents()
        screen.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Geri gönderme açıklaması giriniz.", alert().message())
        assertFalse(screen.isFinishing)
        assertEquals(1, events.size)
        assertTrue("1201" in rows(openList("ParafBekleyenIB")))
    }

    @Test
    fun sendBackAtSignatureGoesToTheFirstSigner() {
        val screen = sendBackScreen(AYSE, "ImzaBekleyenIB", "1202")
        // At the signature stage the send button shows the ilk_paraflayana_gonder text, and an
        // empty reason is accepted, unlike the refusal the initialing stage gives.
        assertEquals(screen.getString(R.string.ilk_paraflayana_gonder), (screen.findViewById<TextView>(R.id.btnSend)).text.toString())
        sendBack(screen, "")
        assertTrue("1202" in numbersIn(ZEYNEP, "ParafBekleyenIB"))
    }

    @Test
    fun batchSendBackOfAutobahnDocuments() {
        signIn(AYSE)
        val list = openList("ImzaBekleyenOIB")
        rows(list)["1205"]!!.findViewById<View>(R.id.checkbox).performClick()
        list.findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ButtonGeriCokluVisible).performClick()
        val screen = next(list, SendBackActivity::class.java)
        // The batch screen shows the chosen documents' keys in brackets, which are not their row
        // numbers.
        assertEquals("[5008]", screen.findViewById<TextView>(R.id.txtBatchKeys).text.toString())
        sendBack(screen, "Protokol maddeleri güncellenmeli.")
        assertTrue("1205" in numbersIn(MEHMET, "ParafBekleyenOIB"))
    }

    @Test
    fun closingApprovalSendBackFromTheRowMenu() {
        signIn(MEHMET)
        val list = openList("KapatmaParafBekleyen")
        rows(list)["1206"]!!.findViewById<View>(R.id.popup).performClick()
        // Picks the row popup's item by its id, 2, with no flags; the send-back screen it opens
        // needs the person list first, hence the wait.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0)
        waitFor("person list") { shadowOf(list).peekNextStartedActivity() != null }
        val screen = next(list, SendBackActivity::class.java)
        sendBack(screen, "Dosyada eksik evrak var.")
        assertTrue("1206" in numbersIn(ZEYNEP, "KapatmaParafBekleyen"))
    }
}
