/*
 * Tests document work for three accounts against EvnoviaServer: which action-sheet buttons each
 * list shows, what each button starts, and how actions move documents between lists. Helpers open
 * a list straight from its DocumentListType, key its laid-out rows by document number, open a
 * document with a row tap and reach a sheet button through the FAB. Server data lives through a
 * whole test, so signing in as a second account afterwards shows the first account's action, as
 * numbersIn does. Started screens are read and consumed from the shadow queue.
 */
package tr.gov.evnovia.document

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.document.DocumentListDetailActivity
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.main.MainActivity
import tr.gov.evnovia.ui.send_back.SendBackActivity
import tr.gov.evnovia.ui.sheet.BottomSheetFragment
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

const val AYSE = "ayse.yilmaz@ministry.example"
const val MEHMET = "mehmet.demir@ministry.example"
const val ZEYNEP = "zeynep.kaya@ministry.example"
/**
 * signIn takes the password from this map by email; an email missing from it leaves the password
 * field empty.
 */
private val PASSWORDS = mapOf(AYSE to "Ayse.2025", MEHMET to "Mehmet.2025", ZEYNEP to "Zeynep.2025")

/** Signs in on LoginActivity as a user does; the MainActivity it starts is taken off the queue. */
fun AppTestBase.signIn(email: String) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // A condition that always holds makes waitFor idle the main looper once before typing.
    waitFor("login screen") { true }
    login.findViewById<EditText>(R.id.editMail).setText(email)
    login.findViewById<EditText>(R.id.editPassword).setText(PASSWORDS[email])
    login.findViewById<View>(R.id.buttonLogin).performClick()
    // Waits for any started screen, then asserts it is MainActivity and takes it off the queue.
    waitFor("sign-in of $email") { shadowOf(login).peekNextStartedActivity() != null }
    assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
}

/** The documents list of [type], as SubRoleActivity opens it, once its rows are in. */
fun AppTestBase.openList(type: String): DocumentListActivity {
    // Builds the list with only the type extra, without going through the folder screens.
    val list = Robolectric.buildActivity(DocumentListActivity::class.java, Intent().putExtra("DocumentListType", type)).setup().get()
    // An adapter or a visible empty text ends the wait, so an empty list is returned too.
    waitFor("$type list") { list.findViewById<RecyclerView>(R.id.recyclerView).adapter != null || list.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
    return list
}

/** The rows a documents list shows, each with the document number it shows. */
fun AppTestBase.rows(list: DocumentListActivity): Map<String, View> {
    val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
    // Waits until each item has a laid-out child, then keys children by txtEvrakNo; with no
    // adapter the map is empty, and a repeated number keeps the last row.
    waitFor("rows") { recycler.adapter == null || recycler.childCount == recycler.adapter!!.itemCount }
    return (0 until recycler.childCount).map { recycler.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.txtEvrakNo).text.toString() }
}

/** Signs in as [email] and gives the document numbers in that user's [type] list. */
fun AppTestBase.numbersIn(email: String, type: String): Set<String> {
    // Signs in again even after another account acted in the same test, and reads the list fresh
    // from the server.
    signIn(email)
    return rows(openList(type)).keys
}

/** Opens document number [no] from the [type] list with a row tap, as a user does, and waits for its detail. */
fun AppTestBase.openDocument(type: String, no: String): DocumentActivity {
    val list = openList(type)
    // The row must be on the list, or !! throws; the tap lands on the row's linearBg view.
    rows(list)[no]!!.findViewById<View>(R.id.linearBg).performClick()
    val doc = next(list, DocumentActivity::class.java)
    // The title leaves its "Evrak Detayı" placeholder once the document's data has arrived.
    waitFor("document $no") { doc.supportActionBar!!.title != "Evrak Detayı" }
    return doc
}

/** The action sheet's button, after the FAB opened the sheet. */
fun sheet(doc: Activity, id: Int): View {
    // Each call taps the FAB again, so every lookup gets a fresh sheet.
    doc.findViewById<View>(R.id.fabButton).performClick()
    return ShadowDialog.getLatestDialog().findViewById(id)
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The list events (RxBus Event) published from now on. */
fun busEvents(): List<Event<*>> = mutableListOf<Event<*>>().also { seen -> RxBus.listen(Event::class.java).subscribe { seen.add(it) } }

fun AppTestBase.started(from: Activity): Intent {
    // Consumes the intent, so consecutive calls read successive starts.
    waitFor("a started screen") { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).nextStartedActivity
}

class DocumentJobsTest : AppTestBase() {

    @Test
    fun detailShowsFieldsSignatureMarkAndSubject() {
        // Checks document 1180's fields, e-signature mark and linearMiat row; then document 5006,
        // opened as autobahn, puts 7701 in the number row, sender and subject in the origin and
        // preparer rows, and hides the alert button and mark.
        signIn(AYSE)
        val doc = openDocument("TakipEttiklerimIY", "1180")
        assertEquals("1180 sayılı evrak: Eski Donanımların Hurdaya Ayrılması", doc.supportActionBar!!.title)
        assertEquals("Yazılım Geliştirme Şube Müdürlüğü", doc.text(R.id.txtOriginOfIncoming1))
        assertEquals("Mehmet Demir", doc.text(R.id.txtPersonOfDocumentPreparing))
        assertEquals("E-12-1180", doc.text(R.id.txtNumberOfDocument))
        assertEquals("5009", doc.text(R.id.txtTakipNo))
        assertTrue(doc.text(R.id.txtDocumentText).startsWith("Kullanım ömrünü"))
        assertEquals(View.VISIBLE, doc.findViewById<View>(R.id.imgE_Imza).visibility)
        assertEquals(View.VISIBLE, doc.findViewById<View>(R.id.linearMiat).visibility)

        // Opened from the dashboard as an autobahn document: sender, subject and number fill the rows, no alert button
        val otoban = Robolectric.buildActivity(DocumentActivity::class.java, Intent().putExtra("evrakKey", 5006).putExtra("otobanMi", true)).setup().get()
        waitFor("autobahn document") { otoban.text(R.id.txtNumberOfDocument) == "7701" }
        assertEquals(listOf("Çevre ve Şehircilik Bakanlığı", "Çevre Verilerinin Paylaşımı"), listOf(otoban.text(R.id.txtOriginOfIncoming1), otoban.text(R.id.txtPersonOfDocumentPreparing)))
        assertEquals(View.GONE, sheet(otoban, R.id.ButtonUyariEkle).visibility)
        assertEquals(View.GONE, otoban.findViewById<View>(R.id.imgE_Imza).visibility)
    }

    @Test
    fun parapherSheetParaphsSendsBackAndOpensMobileParaph() {
        signIn(MEHMET)
        val doc = openDocument("ParafBekleyenIB", "1201")
        // A paraph list shows paraph, mobile paraph, send back and alert, and hides signing and
        // transfer; each check opens a new sheet.
        val shown = listOf(R.id.ButtonParaflaGonderVisible, R.id.ButtonMobilParaflaGonderVisible, R.id.ButtonGeriVisible, R.id.ButtonUyariEkle)
        val hidden = listOf(R.id.ButtonImzalaGonderVisible, R.id.ButtonMobilImzalaGonderVisible, R.id.ButtonElektronikImzalaVisible,
            R.id.ButtonEImzaBekleyendenMobilImzalaVisible, R.id.ButtonHavaleOnayiOnaylaVisible, R.id.ButtonHavaleEtVisible)
        shown.forEach { assertEquals(View.VISIBLE, sheet(doc, it).visibility) }
        hidden.forEach { assertEquals(View.GONE, sheet(doc, it).visibility) }

        sheet(doc, R.id.ButtonMobilParaflaGonderVisible).performClick()
        // Mobile paraph starts MobileSignActivity for key 5001 with the button's resource name
        // minus its Visible suffix.
        started(doc).let {
            assertEquals(MobileSignActivity::class.java.name, it.component!!.className)
            assertEquals(5001, it.getIntExtra("evrakKey", 0))
            assertEquals("ButtonMobilParaflaGonder", it.getStringExtra("ResourceName"))
        }

        sheet(doc, R.id.ButtonGeriVisible).performClick()
        // Send back hands the server's person list, here one person, to SendBackActivity.
        started(doc).let {
            assertEquals(SendBackActivity::class.java.name, it.component!!.className)
            val persons = it.getParcelableExtra<GetPersonListResponse>("response")!!.documentPersonList
            assertEquals(listOf("Zeynep Kaya"), persons.map { p -> p.personelAdSoyad })
            assertEquals(5001, it.getIntExtra("evrakKey", 0))
        }

        sheet(doc, R.id.ButtonParaflaGonderVisible).performClick()
        // The toast marks the paraph; the document then shows in the AYSE account's ImzaBekleyenIB
        // list.
        waitFor("paraph") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(doc.getString(R.string.EvrakParaflandi), ShadowToast.getTextOfLatestToast())
        assertTrue("1201" in numbersIn(AYSE, "ImzaBekleyenIB"))
    }

    @Test
    fun contentOpensInViewerAndTransferApprovalMovesTheDocument() {
        signIn(AYSE)
        val doc = openDocument("HavaleOnayiBekleyenIB", "3301")
        sheet(doc, R.id.ButtonViewContentVisible).performClick()
        val view = started(doc).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer comes through a chooser wrapping ACTION_VIEW; ISO_8859_1 maps each byte to
        // one char, so the cached file's %PDF header compares as text.
        assertTrue(File(doc.cacheDir, view.data!!.lastPathSegment!!).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // A second view offers the copy already downloaded
        sheet(doc, R.id.ButtonViewContentVisible).performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(doc.getString(R.string.dosya_zaten_var), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button reopens the existing copy, so the Uri matches the first.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(view.data, started(doc).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)

        // Approving the transfer moves 3301 into the GelenIslemiSurenIB list.
        sheet(doc, R.id.ButtonHavaleOnayiOnaylaVisible).performClick()
        waitFor("approval") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(doc.getString(R.string.havale_basarili), ShadowToast.getTextOfLatestToast())
        assertTrue("3301" in rows(openList("GelenIslemiSurenIB")))
    }

    @Test
    fun signerSheetSignsAndOpensESignMobileSignAndAlertSheet() {
        signIn(AYSE)
        val doc = openDocument("ImzaBekleyenIB", "1202")
        assertEquals(View.VISIBLE, sheet(doc, R.id.ButtonMobilImzalaGonderVisible).visibility)
        // Events are collected from before the sign tap; the first one marks the signature, after
        // which 1202 leaves the list.
        val events = busEvents()
        sheet(doc, R.id.ButtonImzalaGonderVisible).performClick()
        waitFor("signature") { events.isNotEmpty() }
        assertTrue("1202" !in rows(openList("ImzaBekleyenIB")))

        val eDoc = openDocument("EImzaBekleyenIB", "1203")
        assertEquals(View.GONE, sheet(eDoc, R.id.ButtonImzalaGonderVisible).visibility)
        // Electronic signing starts InitialActivity with the keys as a list, here only 5003, plus
        // the list's resource name.
        sheet(eDoc, R.id.ButtonElektronikImzalaVisible).performClick()
        started(eDoc).let {
            assertEquals(InitialActivity::class.java.name, it.component!!.className)
            assertEquals(arrayListOf(5003), it.getIntegerArrayListExtra("evrakkey.list"))
            assertEquals("EImzaBekleyenIB", it.getStringExtra("resource.name"))
        }
        sheet(eDoc, R.id.ButtonEImzaBekleyendenMobilImzalaVisible).performClick()
        assertEquals("ButtonEImzaBekleyendenMobilImzala", started(eDoc).getStringExtra("ResourceName"))

        // The alert button opens a BottomSheetFragment whose alert argument carries key 5003.
        sheet(eDoc, R.id.ButtonUyariEkle).performClick()
        waitFor("alert sheet") { (eDoc as AppCompatActivity).supportFragmentManager.fragments.any { it is BottomSheetFragment } }
        val fragment = eDoc.supportFragmentManager.fragments.first { it is BottomSheetFragment }
        assertEquals(5003, fragment.requireArguments().getParcelable<tr.gov.evnovia.api.response.dashboard.Alert>("alert")!!.evrakKey)
    }

    @Test
    fun listsOfDistributionAttachmentsAndRelatedDocuments() {
        signIn(MEHMET)
        val doc = openDocument("ParafBekleyenIB", "1201")
        // The counts are distribution places, attachments and related documents; each row opens a
        // DocumentListDetailActivity.
        assertEquals(listOf("1", "2", "1"), listOf(R.id.txtDocumentDistributionListCount, R.id.txtAttachmentCount, R.id.txtDocumentRelationCount).map { doc.text(it) })

        doc.findViewById<View>(R.id.linearDocumentDistributionList).performClick()
        val places = next(doc, DocumentListDetailActivity::class.java)
        assertEquals(listOf("Personel Genel Müdürlüğü", "Gereği"), rowTexts(places, 0, R.id.txtFirst, R.id.txtSecond))

        doc.findViewById<View>(R.id.linearAttachmentNameList).performClick()
        val attachments = next(doc, DocumentListDetailActivity::class.java)
        assertEquals(listOf("Ek-1 Bütçe Tablosu"), rowTexts(attachments, 0, R.id.txtFirst))
        // Attachment row 0 is a file offered as a PDF through a chooser; row 1 opens its address
        // as a view.
        detailRow(attachments, 0).performClick()
        val file = started(attachments).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", file.type)
        detailRow(attachments, 1).performClick()
        assertEquals("https://www.ministry.example/mevzuat", started(attachments).dataString)

        doc.findViewById<View>(R.id.linearDocumentRelationNameList).performClick()
        val related = next(doc, DocumentListDetailActivity::class.java)
        detailRow(related, 0).performClick()
        val opened = next(related, DocumentActivity::class.java)
        waitFor("related document") { opened.supportActionBar!!.title == "1180 sayılı evrak: Eski Donanımların Hurdaya Ayrılması" }
    }

    /**
     * getChildAt counts laid-out children, which match positions while the list is unscrolled; the
     * wait needs n plus one children.
     */
    private fun detailRow(list: Activity, n: Int): View {
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("rows") { recycler.childCount > n }
        return recycler.getChildAt(n)
    }

    /**
     * Finds row n again for each id, so each lookup waits and reads the same row.
     */
    private fun rowTexts(list: Activity, n: Int, vararg ids: Int) = ids.map { detailRow(list, n).findViewById<TextView>(it).text.toString() }
}
