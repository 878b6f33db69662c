/*
 * Drives the document list, the search screen and the row and batch actions end to end under
 * Robolectric, against the `server` the tests talk to over HTTP. Each test signs in, builds a list
 * through controller or documents, and waits until loading settles. It then acts on rows through
 * popup (the row menu) or batch (checkbox ticks, the FAB and a button on the action sheet).
 * started pops the next intent the screen launched and checks its target class, and extras pulls
 * its values for one-line comparisons. Several tests change server state inside the test: they
 * clear sessions, edit a record, stop the server or replace it.
 */
package tr.gov.evnovia.documents

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.BatchClosingApproval
import tr.gov.evnovia.api.request.GetFavoritesUnitListForTransfer
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.dashboard.list
import tr.gov.evnovia.dashboard.row
import tr.gov.evnovia.dashboard.signIn
import tr.gov.evnovia.dashboard.text
import tr.gov.evnovia.dashboard.titles
import tr.gov.evnovia.login.serverState
import tr.gov.evnovia.server.EvnoviaServer
import tr.gov.evnovia.sign.alerts
import tr.gov.evnovia.sign.record
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.ui.havale.HavaleActivity
import tr.gov.evnovia.ui.search.DocumentSearchActivity
import tr.gov.evnovia.ui.send_back.SendBackActivity
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

class DocumentJobsTest : AppTestBase() {


    /**
     * Builds the list screen for a list type plus any string extras (for example startDate and
     * endDate) and runs it to resumed. It then waits until loading has settled: either the empty
     * label is visible or the RecyclerView has an adapter. It returns the controller rather than
     * the activity so callers can pause and resume the screen later to make it reload.
     */
    private fun controller(type: String, vararg extras: Pair<String, String>): ActivityController<DocumentListActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), DocumentListActivity::class.java).putExtra("DocumentListType", type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val controller = Robolectric.buildActivity(DocumentListActivity::class.java, intent).setup()
        val docs = controller.get()
        waitFor("$type list") { docs.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE || list(docs).adapter != null }
        return controller
    }

    /**
     * Shortcut for a list whose lifecycle is never driven again after setup.
     */
    private fun documents(type: String) = controller(type).get()

    /**
     * Returns the label's text only while it is visible and "" otherwise, so assertions can tell a
     * hidden label from a shown one; for example, txtEmpty reads "" once rows are listed.
     */
    private fun shown(docs: Activity, id: Int) = docs.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * Opens row i's menu, then calls its click listener directly with the item whose id is `item`.
     * In these tests item 1 previews, 2 sends back and 3 opens mobile signing.
     */
    private fun popup(docs: Activity, i: Int, item: Int) {
        row(list(docs), i).findViewById<View>(R.id.popup).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    /** Ticks the rows, opens the action sheet from the FAB and presses [button], which the list's flags must show. */
    private fun batch(docs: Activity, button: Int, vararg rows: Int) {
        rows.forEach { row(list(docs), it).findViewById<View>(R.id.checkbox).performClick() }
        docs.findViewById<View>(R.id.fabButton).performClick()
        // The latest dialog is the action sheet the FAB just opened. The visibility check matters
        // because performClick runs a listener even on a hidden view, so without it an action the
        // list should not offer could still pass.
        val action = ShadowDialog.getLatestDialog().findViewById<View>(button)
        assertEquals(View.VISIBLE, action.visibility)
        action.performClick()
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so the following call sees
     * the next start. type is null for the chooser intent, whose component is not one of the app's
     * activities.
     */
    private fun started(from: Activity, type: Class<*>? = null): Intent {
        waitFor("${type?.simpleName} started") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.also { if (type != null) assertEquals(type.name, it.component?.className) }
    }

    /**
     * Reads raw values through the untyped, deprecated Bundle.get so that Int, Boolean, String and
     * ArrayList extras fit in one list. A missing key yields null, and an intent with no extras
     * throws.
     */
    @Suppress("DEPRECATION")
    private fun extras(intent: Intent, vararg keys: String) = keys.map { intent.extras!!.get(it) }

    /**
     * Sets the picker to today minus daysAgo. For example, 10 on the 15th of a month gives the
     * 5th, while on the 3rd Calendar rolls back into the previous month and, in January, into the
     * previous year.
     */
    private fun pick(date: DatePicker, daysAgo: Int) {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun searchListsWhatIsFoundOrToastsNothingFound() {
        signIn()
        val search = Robolectric.buildActivity(DocumentSearchActivity::class.java).setup().get()
        val units = search.findViewById<Spinner>(R.id.spinner)
        waitFor("units") { units.adapter != null }
        assertEquals(listOf("Çevre ve Şehircilik Bakanlığı", "Sağlık Bakanlığı"), (0 until units.count).map { (units.adapter.getView(it, null, units) as TextView).text.toString() })
        // With the default date range nothing is found, and the screen answers with a toast
        // instead of opening a list.
        search.findViewById<View>(R.id.btnSearch).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(search.getString(R.string.document_not_found), ShadowToast.getTextOfLatestToast())
        // Moving the start date 10 days back widens the range enough to find one document.
        search.findViewById<View>(R.id.linearStartDate).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        pick(dialog.findViewById(R.id.datePicker), 10)
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        search.findViewById<View>(R.id.btnSearch).performClick()
        // Robolectric only records the start, so the recorded intent is replayed into a newly
        // built list activity.
        val docs = Robolectric.buildActivity(DocumentListActivity::class.java, started(search, DocumentListActivity::class.java)).setup().get()
        assertEquals(search.getString(R.string.evrak_arama_title), docs.supportActionBar!!.title)
        assertEquals(listOf("Çevre Verilerinin Paylaşımı"), titles(list(docs)))
    }

    @Test
    fun searchBeforeAnyUnitIsListedSendsNothing() {
        signIn()
        // Only the refusal of the unit list should raise the count, so the baseline is taken
        // before the screen opens.
        val before = alerts()
        // the session ended on the server: the unit list is refused and the spinner stays empty
        (serverState("sessions") as MutableMap<*, *>).clear()
        val search = Robolectric.buildActivity(DocumentSearchActivity::class.java).setup().get()
        waitFor("unit list refusal") { alerts() == before + 1 }
        search.findViewById<View>(R.id.btnSearch).performClick()
        // Gives the click's pending work one pass of waitFor before checking that searching with
        // no unit raised no further alert.
        waitFor { true }
        assertEquals(before + 1, alerts())
    }

    @Test
    fun listShowsItsTypeCountAndOpensADocument() {
        signIn()
        val docs = documents("HavaleOnayiBekleyenIB")
        assertEquals("Havale Onayı Bekleyenler", shown(docs, R.id.txtTitle))
        assertEquals("1 evrak listelenmektedir", shown(docs, R.id.txtCount))
        assertEquals(listOf("Personel Eğitim Programı Hk."), titles(list(docs)))
        row(list(docs), 0).findViewById<View>(R.id.linearBg).performClick()
        val intent = started(docs, DocumentActivity::class.java)
        // The opened document gets its key 5004, its transfer key 50040 and the list type passed
        // through unchanged.
        assertEquals(listOf(5004, 50040, "HavaleOnayiBekleyenIB"), extras(intent, "evrakKey", "evrakHavaleKey", "DocumentListType"))
    }

    @Test
    fun emptyOfflineAndReloadAfterAnEvent() {
        signIn()
        val day = SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().time)
        // The done list is limited to today, from 00:00:00 to 23:59:59, and is empty before
        // anything has been signed.
        val done = controller("IslemYaptiklarimIY", "startDate" to "$day 00:00:00", "endDate" to "$day 23:59:59")
        assertEquals(docsEmpty(), shown(done.get(), R.id.txtEmpty))
        val signing = controller("ImzaBekleyenIB")
        // Item 1 previews the first document; started drains that start so it does not show up
        // later.
        popup(signing.get(), 0, 1)
        started(signing.get())
        val other = documents("ImzaBekleyenIB")
        // A second instance of the same list signs row 0 in a batch, while `signing` is not told
        // about it.
        batch(other, R.id.ButtonImzalaCokluVisible, 0)
        waitFor("signed") { shown(other, R.id.txtEmpty).isNotEmpty() }
        // A plain pause and resume of `done` still shows it empty.
        done.pause().resume()
        assertEquals(docsEmpty(), shown(done.get(), R.id.txtEmpty))
        // Publishing Event(true) on RxBus makes the next resume of both lists reload: done then
        // lists the signed document and signing shows its empty label.
        RxBus.publish(Event(true))
        listOf(done, signing).forEach { it.pause().resume() }
        waitFor("reloaded") { shown(done.get(), R.id.txtCount).isNotEmpty() && shown(signing.get(), R.id.txtEmpty).isNotEmpty() }
        assertEquals(listOf("Sunucu Bakım Çalışması Duyurusu"), titles(list(done.get())))
        assertEquals("", shown(done.get(), R.id.txtEmpty))
        // With the server stopped, a new list puts the internet_exception text into its empty
        // label.
        server.shutdown()
        val offline = documents("ImzaBekleyenIB")
        assertEquals(offline.getString(R.string.internet_exception), shown(offline, R.id.txtEmpty))
    }

    /**
     * The list's empty label as the server-backed screen shows it.
     */
    private fun docsEmpty() = "Listelenecek evrak bulunamadı."

    @Test
    fun previewOpensThePdfThroughTheChooserAndAsksBeforeFetchingAgain() {
        signIn()
        val docs = documents("ImzaBekleyenIB")
        popup(docs, 0, 1)
        // The first preview downloads the PDF and opens a chooser. The chooser wraps a VIEW intent
        // for application/pdf whose URI uses the app's provider authority and grants read
        // permission.
        val chooser = started(docs)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("tr.gov.evnovia.provider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment names a file in cacheDir. ISO-8859-1 maps each byte to one char,
        // so binary content can still be checked for the %PDF header.
        assertTrue(File(docs.cacheDir, view.data!!.lastPathSegment!!).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // Previewing again finds the cached file and asks first. The negative answer reopens the
        // same cached URI instead of fetching again.
        popup(docs, 0, 1)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(docs.getString(R.string.dosya_zaten_var), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(view.data, started(docs).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    @Test
    fun rowMenuSendsBackAlongTheRouteOrOpensMobileSigning() {
        signIn()
        val docs = documents("ImzaBekleyenIB")
        // Item 3 opens mobile signing with the document key and list type.
        popup(docs, 0, 3)
        val sign = started(docs, MobileSignActivity::class.java)
        assertEquals(listOf(5002, "ImzaBekleyenIB"), extras(sign, "evrakKey", "ResourceName"))
        // Item 2 opens send-back with the route's person list parcelled in, and with kapatma false
        // for an ordinary signing list.
        popup(docs, 0, 2)
        val back = started(docs, SendBackActivity::class.java)
        assertEquals(listOf("Zeynep Kaya"), back.getParcelableExtra<GetPersonListResponse>("response")!!.documentPersonList.map { it.personelAdSoyad })
        assertEquals(listOf(5002, false), extras(back, "evrakKey", "kapatma"))
        // In the closing list the same item sets kapatma true and carries a BatchClosingApproval
        // for document 5011.
        val closing = documents("KapatmaImzaBekleyen")
        popup(closing, 0, 2)
        val approval = started(closing, SendBackActivity::class.java)
        assertEquals(true, approval.getBooleanExtra("kapatma", false))
        assertEquals(5011, approval.getParcelableExtra<BatchClosingApproval>("BatchClosingApproval")!!.evrakKey)
    }

    @Test
    fun batchActionsMoveTheDocumentsOn() {
        // The paraph lists belong to the second account, so it signs in first before switching
        // back to the default account.
        signIn("mehmet.demir@ministry.example", "Mehmet.2025")
        for (type in listOf("ParafBekleyenIB", "KapatmaParafBekleyen")) {
            val docs = documents(type)
            batch(docs, R.id.ButtonParaflaCokluVisible, 0)
            waitFor("$type paraphed") { shown(docs, R.id.txtEmpty).isNotEmpty() }
        }
        signIn()
        for ((type, button) in listOf("ImzaBekleyenIB" to R.id.ButtonImzalaCokluVisible, "KapatmaImzaBekleyen" to R.id.ButtonImzalaCokluVisible,
                "HavaleOnayiBekleyenIB" to R.id.ButtonHavaleOnaylaCokluVisible, "TakipEttiklerimIY" to R.id.ButtonCikartCokluVisible)) {
            val docs = documents(type)
            // Ticks every row: the range 0 until itemCount becomes an IntArray spread into the
            // vararg.
            batch(docs, button, *(0 until list(docs).adapter!!.itemCount).toList().toIntArray())
            waitFor("$type done") { shown(docs, R.id.txtEmpty).isNotEmpty() }
        }
        // Setting EvrakNo of record 5004 to 0 on the server makes that document's row hide its
        // number.
        server.record("docs", 5004).addProperty("EvrakNo", 0)
        val incoming = list(documents("GelenIslemiSurenIB"))
        assertEquals(listOf("2026 Yılı Bilgi İşlem Bütçe Teklifi", "Personel Eğitim Programı Hk.", "Yazılım Lisans Talebi"), titles(incoming))
        // a row that showed the document without a number, recycled for the next one
        @Suppress("UNCHECKED_CAST")
        val adapter = incoming.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Position 1 is the 5004 document, second in title order, so binding it hides txtEvrakNo.
        // Rebinding the same holder to position 0 must show the number again, which checks that
        // binding resets visibility rather than only hiding it.
        val holder = adapter.createViewHolder(incoming, 0).also { adapter.bindViewHolder(it, 1) }
        val number = holder.itemView.findViewById<TextView>(R.id.txtEvrakNo)
        assertEquals(View.GONE, number.visibility)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE to "1201", number.visibility to number.text.toString())
    }

    @Test
    fun batchActionsThatOpenAnotherScreen() {
        signIn()
        val eSign = documents("EImzaBekleyenIB")
        // With no certificate stored, the e-sign batch goes to InitialActivity with the key list,
        // has.document and the resource name.
        batch(eSign, R.id.ButtonEImzaCokluVisible, 0)
        val card = started(eSign, InitialActivity::class.java)
        assertEquals(listOf(arrayListOf(5003), true, "EImzaBekleyenIB"), extras(card, "evrakkey.list", "has.document", "resource.name"))
        // Once a certificateBase64 value is stored in cardReaderSettings, the same batch opens
        // ArkSigningActivity directly. No new rows are ticked here; row 0 stays selected from the
        // first batch, so 5003 is still in the list.
        eSign.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).edit().putString("certificateBase64", "MIIB").commit()
        batch(eSign, R.id.ButtonEImzaCokluVisible)
        assertEquals(arrayListOf(5003), started(eSign, ArkSigningActivity::class.java).getIntegerArrayListExtra("evrakkey.list"))
        val signing = documents("ImzaBekleyenIB")
        batch(signing, R.id.ButtonGeriCokluVisible, 0)
        val back = started(signing, SendBackActivity::class.java)
        // Batch send-back passes the keys as "array", batch as true and gelenGidenTipNo as the
        // string "2".
        assertEquals(listOf(arrayListOf(5002), true, "2"), extras(back, "array", "batch", "gelenGidenTipNo"))
        val incoming = documents("GelenIslemiSurenIB")
        batch(incoming, R.id.ButtonHavaleEtCokluVisible, 0)
        val transfer = started(incoming, HavaleActivity::class.java)
        // Batch transfer passes one GetFavoritesUnitListForTransfer per document; the comparison
        // relies on its equals.
        assertEquals(listOf(GetFavoritesUnitListForTransfer(5005, 1)), transfer.getParcelableArrayListExtra<GetFavoritesUnitListForTransfer>("array"))
    }

    @Test
    fun atMostTenDocumentsCanBeSelected() {
        // The server is rebuilt from the seed with ten deep copies of the second seeded document
        // under keys 5101 to 5110, so ImzaBekleyenIB lists 11 rows.
        server.shutdown()
        val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        val docs = seed.getAsJsonArray("documents")
        val signing = docs[1].asJsonObject
        repeat(10) { docs.add(signing.deepCopy().apply { addProperty("EvrakKey", 5101 + it) }) }
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        server = EvnoviaServer(System.getenv("EVNOVIA_PORT")!!.toInt(), file.toPath()).apply { start() }
        signIn()
        val list = documents("ImzaBekleyenIB")
        val tick = { i: Int -> row(list(list), i).findViewById<View>(R.id.checkbox).performClick() }
        (0 until 11).forEach { tick(it) }
        assertEquals("Evrak Seçiniz: 10 / 10", shown(list, R.id.txtCount))
        // Unticking row 0 frees a slot, so row 10 is accepted as the tenth. Signing rows 1 to 10
        // leaves only row 0, which is why the count reads 1.
        tick(0)
        tick(10)
        batch(list, R.id.ButtonImzalaCokluVisible)
        waitFor("signed") { shown(list, R.id.txtCount) == "1 evrak listelenmektedir" }
    }
}
