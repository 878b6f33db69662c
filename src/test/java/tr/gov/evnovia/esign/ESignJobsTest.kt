/*
 * Runs the app's e-signature flows under Robolectric with a card in the Bluetooth card terminal
 * that BluetoothSmartCard exposes; tests swap cards with removeCard and insertCard. Setup before
 * each test grants location, turns on Bluetooth, the BLE feature and GPS, and clears the reader
 * held by Connect2SignContext. Most flows sign in, then define the signature: press the define
 * button, pick the reader in the selector, and hand the selector's result back to InitialActivity.
 * A signing screen follows, where enterPin or sign types the PIN. open and started follow each
 * activity start by finding the recorded intent and building a new activity from it, and
 * outside-system flows fetch a link from the server's page and read the page the app sends the
 * browser to.
 */
package tr.gov.evnovia.esign

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.obvario.smartcardio.BluetoothCardTerminal
import com.obvario.smartcardio.BluetoothSmartCard
import com.obvario.smartcardio.StandInCard
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException
import java.net.URL
import java.time.Duration
import javax.smartcardio.CardException
import javax.smartcardio.CommandAPDU
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.arksignerv9.activities.AldaRexResultActivity
import tr.gov.evnovia.arksignerv9.activities.AldaRexViewModel
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.BLECardReaderSelectorActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.arksignerv9.activities.SigningDocumentsActivity
import tr.gov.evnovia.arksignerv9.handlers.Connect2SignContext
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.permission.approval.EmployeesPermissionListActivity
import tr.gov.evnovia.ui.profile.ProfileActivity

/** E-signature with the stand-in card behind the stand-in Bluetooth reader (issues 19 and 21). */
class ESignJobsTest : AppTestBase() {
    /**
     * Read through a getter, so it always returns the current Robolectric application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * An unset or empty EVNOVIA_CARD_PIN falls back to the built-in default.
     */
    private val pin = System.getenv("EVNOVIA_CARD_PIN").takeUnless { it.isNullOrEmpty() } ?: "123456"
    private val SUBJECT = "Bilgi Güvenliği Politikası Güncellemesi" // document 5003, awaiting ayse's e-signature
    /**
     * Looked up on every read, so after the terminal list is edited (as in the reader-search test)
     * it returns whatever is first at that moment.
     */
    private val terminal get() = BluetoothSmartCard.getInstance(app).manager.terminals[0]

    /** A phone with Bluetooth LE and location on that lets the app look for readers; a new process holds no reader yet. */
    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // getInstance returns shared state, so clearing its reader makes each test begin as a
        // process that has not yet chosen a reader.
        Connect2SignContext.getInstance().smartCardReader = null
    }

    @Test
    fun signatureIsDefinedFromProfileAndRemoved() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val rows = profile.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("profile") { rows.adapter != null }
        // A lambda rather than a value, so each call lays out the list again and finds the row
        // after the profile reloads.
        val row = { rows(rows).first { "Tanımlı e-İmza" in texts(it) } }
        assertTrue("Tanımlı e-İmza Bulunamadı" in texts(row()))
        row().performClick()
        val initial = open(InitialActivity::class.java)
        // With the card out, choosing the reader ends on the lost-connection text. The card is
        // then put back so define can read its certificate.
        terminal.removeCard()
        val empty = chooseReader(initial).second.findViewById<TextView>(R.id.txtInfo)
        waitFor("no card") { empty.text.toString() == app.getString(R.string.cihaz_baglantisi_koptu) }
        terminal.insertCard(StandInCard())
        define(initial)
        assertEquals("Stand-in card holder", initial.findViewById<TextView>(R.id.txtSubjectCommonName).text.toString())
        // Once a signature is defined, the define button is disabled. Resuming the profile reloads
        // the row with the card holder's name.
        assertFalse(initial.findViewById<View>(R.id.btnImzaTanimla).isEnabled)
        profile.pause().resume()
        waitFor("profile") { "Stand-in card holder" in texts(row()) }

        // Removing the signature shows the define section again and re-enables its button, and the
        // profile row goes back to the not-found text.
        initial.findViewById<View>(R.id.btnImzaKaldir).performClick()
        assertEquals(View.VISIBLE, initial.findViewById<View>(R.id.linear).visibility)
        assertTrue(initial.findViewById<View>(R.id.btnImzaTanimla).isEnabled)
        profile.pause().resume()
        waitFor("profile") { "Tanımlı e-İmza Bulunamadı" in texts(row()) }
    }

    /** Done when (issue 19): a document chosen in the list is signed with the card and shows as signed. */
    @Test
    fun documentChosenInListIsSignedWithCard() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        val list = list("EImzaBekleyenIB")
        rows(list.get().findViewById(R.id.recyclerView)).first { SUBJECT in texts(it) }.findViewById<View>(R.id.checkbox).performClick()
        list.get().findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ButtonEImzaCokluVisible).performClick()
        // No certificate is stored yet, so the batch first opens InitialActivity, and define must
        // run before signing begins.
        define(open(InitialActivity::class.java))

        val result = sign(open(ArkSigningActivity::class.java), pin)
        // The result list reads, in order, the results heading, the document key and that
        // document's outcome text.
        assertEquals(listOf(app.getString(R.string.imzalama_sonuclari), "5003", "Evrak imzalandı."), texts(result))
        list.pause().resume()
        waitFor("list refresh") { list.get().findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
        val done = rows(list("IslemYaptiklarimIY").get().findViewById(R.id.recyclerView)).first { SUBJECT in texts(it) }
        // In the done list, the signed document's row shows the e-signature icon.
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.imgE_Imza).visibility)
    }

    @Test
    fun leaveRequestIsApprovedWithCard() {
        signIn("mehmet.demir@ministry.example", "Mehmet.2025")
        // A bare InitialActivity with no extras is enough to define the card before the leave list
        // is used.
        define(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        val leaves = Robolectric.buildActivity(EmployeesPermissionListActivity::class.java).setup().get()
        val rows = leaves.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("leave list") { (rows.adapter?.itemCount ?: 0) > 0 }
        // Ticks the request whose row text starts with the given first name, then approves it from
        // the action sheet; the approval goes through ArkSigningActivity as key 7001.
        rows(rows).first { texts(it).any { t -> t.startsWith("Zeynep") } }.findViewById<View>(R.id.checkbox).performClick()
        leaves.findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnApprove).performClick()

        val result = sign(open(ArkSigningActivity::class.java), pin)
        assertEquals(listOf(app.getString(R.string.imzalama_sonuclari), "7001", "İzin onaylandı."), texts(result))
    }

    /** The card answers 63C2 to a wrong PIN, the SDK throws CannotLoginToSigningDeviceException, the user reads "Hatalı PIN kodu". */
    @Test
    fun wrongPinIsRefusedByCard() {
        val ark = wrongPin()
        assertEquals("ACR İmzalama işlemi gerçekleşmedi. Hatalı PIN kodu", message())
        assertTrue(ShadowLog.getLogsForTag("IcisleriEimza - SPT").any { it.throwable is CannotLoginToSigningDeviceException })
        // A command with INS byte 0x20 sent straight through the terminal returns the same 0x63C2
        // status word, so the refusal comes from the card and not from the app.
        assertEquals(0x63C2, terminal.connect("*").basicChannel.transmit(CommandAPDU(0, 0x20, 0, 0x81)).sw)
        // Confirming the error dialog closes the signing screen.
        answer()
        assertTrue(ark.isFinishing)
    }

    /** Signing again with the screen's view model after a wrong PIN reports that attempt alone. */
    @Test
    fun signingAgainAfterWrongPinReportsItAlone() {
        val ark = wrongPin()
        // ViewModelProvider(ark) returns the activity's existing model, which still carries the
        // failed attempt, and signs again with the correct PIN.
        ViewModelProvider(ark)[AldaRexViewModel::class.java].performSigningOfTheDocuments(pin)
        val result = open(AldaRexResultActivity::class.java).findViewById<View>(R.id.recycler)
        assertEquals(listOf(app.getString(R.string.imzalama_sonuclari), "5003", "Evrak imzalandı."), texts(result))
    }

    /** The card is taken out while its PIN is checked: the reader's failed transmit reaches the signing as its exception, not as an empty answer. */
    @Test
    fun cardTakenOutWhileSigningIsReported() {
        val card = StandInCard()
        terminal.removeCard()
        // The new card delegates everything to a StandInCard except commands whose INS byte (index
        // 1) is 0x20. Those commands remove the card and throw a CardException, as a card pulled
        // out mid-command would.
        terminal.insertCard(object : BluetoothCardTerminal.Icc by card {
            override fun transmit(command: ByteArray): ByteArray =
                if (command[1] == 0x20.toByte()) throw CardException("The card was taken out").also { terminal.removeCard() } else card.transmit(command)
        })
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        define(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        enterPin(signing(5003), pin)
        waitFor("error") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The card goes back in before the dialog is read.
        terminal.insertCard(StandInCard())
        assertEquals("ACR İmzalama işlemi gerçekleşmedi. Cannot send APDU command", message())
        // The log shows the CardException wrapped as the cause of the exception the signing
        // raised.
        assertTrue(ShadowLog.getLogsForTag("IcisleriEimza - SPT").any { it.throwable?.cause is CardException })
    }

    /** Another card than the one defined, after a signing that kept the card's key index: the server checks each signature against the certificate sent. */
    @Test
    fun signatureOfAnotherCardIsRefusedByServer() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        // The first card is defined and used on the outside link, then swapped for a new one, so
        // the certificate held by the app no longer matches the card that signs 5003.
        signOutsideLink()
        terminal.removeCard()
        terminal.insertCard(StandInCard())
        val result = sign(signing(5003), pin)
        assertEquals(listOf(app.getString(R.string.imzalama_sonuclari), "5003", "İmza doğrulanamadı."), texts(result))
    }

    /** From the document's own screen, the signature being defined; cancelled at the PIN prompt, nothing is signed. */
    @Test
    fun cancelAtPinPromptLeavesDocumentUnsigned() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        define(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        // Re-opens the list on every call, so the final call checks that a freshly loaded list
        // still holds the document.
        val row = { rows(list("EImzaBekleyenIB").get().findViewById(R.id.recyclerView)).first { SUBJECT in texts(it) } }
        row().findViewById<View>(R.id.linearBg).performClick()
        val document = open(DocumentActivity::class.java)
        document.findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ButtonElektronikImzalaVisible).performClick()
        val ark = open(ArkSigningActivity::class.java)
        waitFor("PIN prompt") { ark.findViewById<View>(R.id.linearPassword).visibility == View.VISIBLE }
        ark.findViewById<View>(R.id.btnCancel).performClick()
        // Confirms the cancel dialog, after which the signing screen finishes without signing.
        answer()
        assertTrue(ark.isFinishing)
        row() // still awaiting the e-signature
    }

    /** Done when (issue 21): the outside system's link is signed with the card and the outside stand-in records it. */
    @Test
    fun outsideLinkIsSignedWithCard() = assertTrue(signOutsideLink().contains("2/2 belge imzalandı."))

    /** The outside system refuses the signatures of another card than the one defined: Retry sends the refused one again, then Cancel ends the job there. */
    @Test
    fun refusedSignatureCanBeSentAgainOrCancelled() {
        signOutsideLink()
        terminal.removeCard()
        terminal.insertCard(StandInCard())
        // The reader is already remembered, so the new link goes straight to the signing screen
        // with the swapped card.
        Robolectric.buildActivity(InitialActivity::class.java, outsideLink()).setup()
        val signing = open(SigningDocumentsActivity::class.java)
        enterPin(signing, pin)
        answer()
        val retry = signing.findViewById<View>(R.id.btnRetry)
        // Counts the log lines that start each signature upload, so Retry can be shown to send
        // exactly one more.
        val sent = { ShadowLog.getLogsForTag("IcisleriEimza - FUT").count { it.msg.startsWith("### Sending signature") } }
        waitFor("refusal") { retry.visibility == View.VISIBLE }
        assertTrue(signing.findViewById<TextView>(R.id.txtStatus).text.endsWith("Araç Tahsis Talebi: imza doğrulanamadı."))
        val refused = sent()
        retry.performClick()
        waitFor("second refusal") { sent() == refused + 1 && retry.visibility == View.VISIBLE }
        cancel(signing)
    }

    /** A job waits while the defined reader is out of range: Back ends the search. With Bluetooth off, the user is asked to turn it on. */
    @Test
    fun readerSearchForWaitingJobCanBeLeftAndAsksForBluetooth() {
        define(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        val readers = BluetoothSmartCard.getInstance(app).manager.terminals
        // Taking the terminal out of the manager's list puts the defined reader out of range, so
        // the outside job opens a search dialog.
        val reader = readers.removeAt(0)
        val away = Robolectric.buildActivity(InitialActivity::class.java, outsideLink()).setup().get()
        val search = ShadowDialog.getLatestDialog()
        assertTrue(search.isShowing)
        search.onBackPressed()
        assertFalse(search.isShowing)
        // The reader comes back and the looper runs. None of the drained starts of `away` is a
        // signing screen, so the cancelled search does not resume.
        readers.add(reader)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(generateSequence { shadowOf(away).nextStartedActivity }.none { it.component?.className == SigningDocumentsActivity::class.java.name })

        val bluetooth = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        // With Bluetooth off, InitialActivity asks to enable it through startActivityForResult and
        // shows no search dialog.
        bluetooth.setEnabled(false)
        val off = Robolectric.buildActivity(InitialActivity::class.java, outsideLink()).setup().get()
        val request = shadowOf(off).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        bluetooth.setEnabled(true)
        // Returning RESULT_OK with Bluetooth back on lets the job continue to the signing screen.
        shadowOf(off).receiveResult(request.intent, Activity.RESULT_OK, null)
        cancel(open(SigningDocumentsActivity::class.java)) // the job ends
    }

    @Test
    fun outsideLinkCancelIsPostedToFinalizeUrl() = cancel(openOutsideLink())

    /** Cancel, confirmed on the signing screen: the outside page reads the job as cancelled. */
    private fun cancel(signing: SigningDocumentsActivity) {
        // The confirmation dialog is answered, and then the page at the address handed to the
        // browser must report the cancellation.
        signing.findViewById<View>(R.id.btnCancel).performClick()
        answer()
        assertTrue(page(browsed()).contains("İmzalama işlemi iptal edildi."))
    }

    /** 5003 signed with a wrong PIN on a new card, its refusal shown; the signing screen. */
    private fun wrongPin(): ArkSigningActivity {
        // A fresh card is inserted, and 000000 is typed as the wrong PIN.
        terminal.removeCard()
        terminal.insertCard(StandInCard())
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        define(Robolectric.buildActivity(InitialActivity::class.java).setup().get())
        val ark = signing(5003)
        enterPin(ark, "000000")
        waitFor("error") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ark
    }

    /** The outside page's link signed with the card; the callback page the browser is sent to. */
    private fun signOutsideLink(): String {
        val signing = openOutsideLink()
        // The count label must report the two items the outside link carries.
        assertEquals("Seçtiğiniz 2 adet imzalanacak veri bulunmaktadır", signing.findViewById<TextView>(R.id.txtCount).text.toString())
        signing.findViewById<EditText>(R.id.edtPassword).setText(pin)
        signing.findViewById<View>(R.id.btnSign).performClick()
        // Confirms the dialog after signing; the returned text is the callback page fetched from
        // the address given to the browser.
        answer()
        return page(browsed())
    }

    /**
     * Signs in through the login screen's fields and button; the login activity finishing is taken
     * as success.
     */
    private fun signIn(email: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editMail).setText(email)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        login.findViewById<View>(R.id.buttonLogin).performClick()
        waitFor("sign-in") { login.isFinishing }
    }

    /**
     * Opens a list type and waits for its adapter. The controller is returned so tests can pause
     * and resume it to reload.
     */
    private fun list(type: String) =
        Robolectric.buildActivity(DocumentListActivity::class.java, Intent(app, DocumentListActivity::class.java).putExtra("DocumentListType", type))
            .setup().also { c -> waitFor("list $type") { c.get().findViewById<RecyclerView>(R.id.recyclerView).adapter != null } }

    /** "İmza Tanımla": tapping the reader in range reads the card and stores its certificate. */
    private fun define(initial: InitialActivity) {
        val (request, selector) = chooseReader(initial)
        waitFor("certificate") { selector.isFinishing }
        // The selector stores the chosen terminal's name as peripheralName in cardReaderSettings.
        assertEquals(terminal.name, app.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).getString("peripheralName", ""))
        // Delivers the selector's result code and intent to InitialActivity against the original
        // request, since Robolectric does not deliver results between separately built activities.
        shadowOf(initial).receiveResult(request, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
    }

    /** The selector that "İmza Tanımla" opens, with the reader in range tapped; its request. */
    private fun chooseReader(initial: InitialActivity): Pair<Intent, BLECardReaderSelectorActivity> {
        // The define button starts the selector for a result. The selector is built from that
        // request, and the test waits until the scan has listed at least one reader before tapping
        // the one named like the terminal.
        initial.findViewById<View>(R.id.btnImzaTanimla).performClick()
        val request = shadowOf(initial).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(BLECardReaderSelectorActivity::class.java, request.intent).setup().get()
        val readers = selector.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("reader") { (readers.adapter?.itemCount ?: 0) > 0 }
        rows(readers).first { terminal.name in texts(it) }.performClick()
        return request.intent to selector
    }

    /** ArkSigningActivity as DocumentActivity starts it for one document. */
    private fun signing(evrakKey: Int) = Robolectric.buildActivity(ArkSigningActivity::class.java,
        Intent(app, ArkSigningActivity::class.java).putIntegerArrayListExtra("evrakkey.list", arrayListOf(evrakKey))
            .putExtra("has.document", true).putExtra("resource.name", "EImzaBekleyenIB")).setup().get()

    /**
     * Waits for the PIN layout to appear before typing, because the prompt only shows once the
     * reader has been reached.
     */
    private fun enterPin(ark: Activity, pin: String) {
        waitFor("PIN prompt") { ark.findViewById<View>(R.id.linearPassword).visibility == View.VISIBLE }
        ark.findViewById<EditText>(R.id.edtPassword).setText(pin)
        ark.findViewById<View>(R.id.btnSign).performClick()
    }

    /** Signs on the PIN prompt; the result screen that follows. */
    private fun sign(ark: Activity, pin: String): View {
        // After the PIN is sent, the result screen is opened from its recorded start and its list
        // is returned.
        enterPin(ark, pin)
        return open(AldaRexResultActivity::class.java).findViewById(R.id.recycler)
    }

    /** The outside page's link opened as the system opens it; after the signature is defined, the signing screen at its PIN prompt. */
    private fun openOutsideLink(): SigningDocumentsActivity {
        // The link is opened first, then the card is defined; the signing screen counts as ready
        // once its PIN layout is visible.
        define(Robolectric.buildActivity(InitialActivity::class.java, outsideLink()).setup().get())
        val signing = open(SigningDocumentsActivity::class.java)
        waitFor("PIN prompt") { signing.findViewById<View>(R.id.linearPassword).visibility == View.VISIBLE }
        return signing
    }

    /** A new link of the outside page, opened as the system opens it. */
    private fun outsideLink(): Intent {
        // Registers a browser activity that handles http VIEW. Resolving the BROWSABLE link must
        // still land on InitialActivity.
        val browser = ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        // The link is the first href on the outside page the server serves.
        val link = Regex("href=\"([^\"]+)\"").find(page(server.url() + "outside/"))!!.groupValues[1]
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(InitialActivity::class.java.name, target)
        // Targets the resolved activity explicitly so Robolectric builds exactly that activity.
        return intent.setClassName(app, target)
    }

    /** The next activity the app starts that [match]es, letting delayed steps run; others (Dexter's) are passed over. */
    private fun started(what: String, match: (Intent) -> Boolean): Intent {
        // Each poll advances the main looper by 100 ms so delayed posts run, then drains recorded
        // starts until one matches. Starts before the match are discarded, and those after it stay
        // queued.
        var intent: Intent? = null
        waitFor(what) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
            intent != null
        }
        return intent!!
    }

    /**
     * Builds and resumes the activity of the given class from the next recorded start that names
     * it.
     */
    private fun <T : Activity> open(type: Class<T>): T =
        Robolectric.buildActivity(type, started(type.simpleName) { it.component?.className == type.name }).setup().get()

    /** The address handed to the browser. */
    private fun browsed() = started("browser") { it.action == Intent.ACTION_VIEW }.dataString!!

    /**
     * Fetches the page body with a plain HTTP GET.
     */
    private fun page(url: String) = URL(url).readText()

    /**
     * Text of the message in the latest AlertDialog; this throws if the latest dialog is not an
     * AlertDialog.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Presses the positive button, then idles the main looper so the work the click posts has run
     * before the next assertion.
     */
    private fun answer() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A RecyclerView creates row views only after measure and layout, and no window lays it out in
     * these tests. Forcing an exact 1080 by 4000 pixel layout makes the rows children; rows below
     * 4000 pixels are not returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Collects non-blank texts depth-first, in layout order. A view that is not visible
     * contributes nothing for its whole subtree, and nested RecyclerViews are laid out through
     * rows first.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is RecyclerView -> rows(view).flatMap(::texts)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
