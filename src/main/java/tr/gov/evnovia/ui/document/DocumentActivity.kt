/*
 * Shows the details of one document and offers the actions allowed on it from a bottom sheet.
 * onCreate reads the document keys and flags from the launching intent, asks DocumentViewModel for
 * the document, and wires the bottom-sheet buttons and the observers. When the view model's result
 * posts a DocumentResponse, initViewWithResponse stores it in response, fills the screen and shows
 * only the action buttons whose flags are set. Button handlers then call view-model actions or
 * start other activities. Most of them read response, so they rely on that first load having
 * completed.
 */
package tr.gov.evnovia.ui.document

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import java.io.Serializable
import java.util.ArrayList
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.GetFavoritesUnitListForTransfer
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.api.response.document.DocumentResponse
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.ui.havale.HavaleActivity
import tr.gov.evnovia.ui.send_back.SendBackActivity
import tr.gov.evnovia.ui.sheet.BottomSheetFragment
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.util.EventType
import tr.gov.evnovia.util.ServiceProgressDialog
import tr.gov.evnovia.util.actionViewIntent

@AndroidEntryPoint
class DocumentActivity : Hilt_DocumentActivity(){
    /**
     * Shared with the observers below; every server call in this screen goes through it, and its
     * LiveData fields feed back into this activity.
     */
    private val viewModel: DocumentViewModel by viewModels()
    /**
     * Assigned only in initViewWithResponse; the click handlers and openSendBackWithoutPersonList
     * read it.
     */
    private lateinit var response: DocumentResponse
    /**
     * Holds the action buttons; those buttons are found in the dialog's content, not in the
     * activity layout.
     */
    private lateinit var dialog: BottomSheetDialog
    /**
     * Zero hides the imgE_Imza icon in initViewWithResponse; any other value shows it.
     */
    private var imzalimi: Int = 0
    private var evrakKey = 0
    /**
     * When true, initViewWithResponse fills the shared text views from a different set of response
     * fields and hides ButtonUyariEkle; the flag is also passed to downloadPdf and to
     * DocumentListDetailActivity.
     */
    private var otobanMi = false
    private var uyariTarihi: String? = null
    private var sonUyariTarihi: String? = null
    private var evrakHavaleKey = 0
    private var gonderenTeskilatKey = 0
    private var gizlilikTipNo = 0
    private var gelenGidenTipNo: String? = null
    /**
     * Drives the branches in this class: the two Kapatma values set the kapatma extra and clear
     * controlVisibleList, and the two OIB values pick the isAutoban variant of the send-back
     * intent.
     */
    private var documentListType: String =""
    private lateinit var ButtonUyariEkle: MaterialButton
    private lateinit var ButtonEImzaBekleyendenMobilImzalaVisible : MaterialButton
    private lateinit var ButtonHavaleOnayiOnaylaVisible : MaterialButton
    private lateinit var ButtonImzalaGonderVisible : MaterialButton
    private lateinit var ButtonMobilImzalaGonderVisible : MaterialButton
    private lateinit var ButtonMobilParaflaGonderVisible : MaterialButton
    private  lateinit var ButtonViewContentVisible : MaterialButton
    private lateinit var ButtonParaflaGonderVisible : MaterialButton
    private lateinit var ButtonGeriVisible : MaterialButton
    private lateinit var ButtonElektronikImzalaVisible : MaterialButton
    private lateinit var ButtonKapat: MaterialButton
    private lateinit var ButtonHavaleEtVisible: MaterialButton
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        // The static title stays only until a loaded document has a non-empty documentSubject.
        findViewById<Toolbar>(R.id.toolbar).title = "Evrak Detayı"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Missing extras fall back to 0, false or null; documentListType alone is coerced to a
        // non-null string.
        evrakKey = intent.getIntExtra("evrakKey", 0)
        evrakHavaleKey = intent.getIntExtra("evrakHavaleKey", 0)
        gonderenTeskilatKey = intent.getIntExtra("gonderenTeskilatKey", 0)
        gizlilikTipNo = intent.getIntExtra("gizlilikTipNo", 0)
        otobanMi = intent.getBooleanExtra("otobanMi", false)
        uyariTarihi = intent.getStringExtra("uyariTarihi")
        sonUyariTarihi = intent.getStringExtra("sonUyariTarihi")
        gelenGidenTipNo = intent.getStringExtra("gelenGidenTipNo")
        documentListType = intent.getStringExtra("DocumentListType")?:""
        imzalimi = intent.getIntExtra("imzalimi", 0)

        initViewModel(viewModel)
        viewModel.documentActivity = this
        // Starts loading the document; the screen is filled later, when the result observer
        // receives a DocumentResponse.
        viewModel.documentGenericInfo(documentListType, evrakKey, otobanMi)

        // Inflated with no parent because BottomSheetDialog.setContentView supplies the container.
        val view: View = layoutInflater.inflate(R.layout.bottom_sheet, null)
        dialog = BottomSheetDialog(this)
        dialog.setContentView(view)

        // Each lookup uses !!, so every one of these ids must exist in the bottom_sheet layout, or
        // onCreate throws.
        ButtonUyariEkle = dialog.findViewById(R.id.ButtonUyariEkle)!!
        ButtonEImzaBekleyendenMobilImzalaVisible  = dialog.findViewById(R.id.ButtonEImzaBekleyendenMobilImzalaVisible)!!
        ButtonHavaleOnayiOnaylaVisible  = dialog.findViewById(R.id.ButtonHavaleOnayiOnaylaVisible)!!
        ButtonImzalaGonderVisible  = dialog.findViewById(R.id.ButtonImzalaGonderVisible)!!
        ButtonMobilImzalaGonderVisible = dialog.findViewById(R.id.ButtonMobilImzalaGonderVisible)!!
        ButtonMobilParaflaGonderVisible = dialog.findViewById(R.id.ButtonMobilParaflaGonderVisible)!!
        ButtonViewContentVisible = dialog.findViewById(R.id.ButtonViewContentVisible)!!
        ButtonParaflaGonderVisible = dialog.findViewById(R.id.ButtonParaflaGonderVisible)!!
        ButtonGeriVisible = dialog.findViewById(R.id.ButtonGeriVisible)!!
        ButtonElektronikImzalaVisible = dialog.findViewById(R.id.ButtonElektronikImzalaVisible)!!
        ButtonKapat = dialog.findViewById(R.id.ButtonKapat)!!
        ButtonHavaleEtVisible = dialog.findViewById(R.id.ButtonHavaleEtVisible)!!

        // Each of the three rows opens the same detail screen with one list under its own extra
        // key; initViewWithResponse makes a row visible only when its list is non-empty.
        findViewById<LinearLayout>(R.id.linearDocumentDistributionList).setOnClickListener {
            val intent = Intent(this@DocumentActivity, DocumentListDetailActivity::class.java)
            intent.putExtra("otobanMi", otobanMi)
            intent.putParcelableArrayListExtra("DocumentDistribution", response.documentDistributionList)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.linearAttachmentNameList).setOnClickListener {
            val intent = Intent(this@DocumentActivity, DocumentListDetailActivity::class.java)
            intent.putExtra("otobanMi", otobanMi)
            intent.putParcelableArrayListExtra("AttachmentList", response.attachmentList)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.linearDocumentRelationNameList).setOnClickListener {
            val intent = Intent(this@DocumentActivity, DocumentListDetailActivity::class.java)
            intent.putExtra("otobanMi", otobanMi)
            intent.putParcelableArrayListExtra("DocumentInterestList", response.documentInterestList)
            startActivity(intent)
        }

        findViewById<FloatingActionButton>(R.id.fabButton).setOnClickListener {
            dialog.show()
        }

        // The pair's first value is the success flag. On success the type of the second value
        // picks the action: a DocumentResponse fills the screen, a String is handed to
        // actionViewIntent, and an Int shows the transfer-success toast. On failure the second
        // value must be the message string.
        viewModel.result.observe(this@DocumentActivity) {
            if (it.first) {
                when (it.second){
                    is DocumentResponse -> initViewWithResponse(it.second as DocumentResponse)
                    is String -> actionViewIntent(this@DocumentActivity, it.second as String)
                    is Int -> showToast(getString(R.string.havale_basarili))
                }
            }else{
                showAlert(it.second as String)
            }
        }
        // Runs after ButtonGeriVisible requests the person list. A non-empty list opens
        // SendBackActivity with that response. An empty list or a failure falls back to
        // openSendBackWithoutPersonList. A success whose value is not a GetPersonListResponse does
        // nothing.
        viewModel.sendBackLiveData.observe(this@DocumentActivity) {
            if (it.first) {
                if (it.second is GetPersonListResponse) {
                    val response = it.second as GetPersonListResponse
                    if (response.documentPersonList.isNullOrEmpty()) {
                        openSendBackWithoutPersonList()
                    } else {
                        val intent = Intent(this@DocumentActivity, SendBackActivity::class.java)
                        intent.putExtra("documentListType", documentListType)
                        intent.putExtra("response", response as Parcelable)
                        intent.putExtra("gelenGidenTipNo", gelenGidenTipNo)
                        // True only for the two Kapatma list types, the exact negation of
                        // controlVisibleList in the ButtonGeriVisible handler.
                        intent.putExtra("kapatma", documentListType == "KapatmaParafBekleyen" || documentListType == "KapatmaImzaBekleyen")
                        intent.putExtra("evrakKey", evrakKey)
                        startActivity(intent)
                    }
                }
            } else {
                openSendBackWithoutPersonList()
            }
        }

        // While the flag is true the dialog is started once and then only updated, so repeated
        // progress posts reuse the same dialog; the second value may be any Number and is
        // truncated to Int, so 42.9 shows as 42.
        viewModel.progressDialog.observe(this@DocumentActivity) {
            if (it.first) {
                if (!ServiceProgressDialog.isShowing())
                    ServiceProgressDialog.start(this@DocumentActivity)
                ServiceProgressDialog.progressUpdate(
                    (it.second as Number).toInt()
                )
            } else {
                ServiceProgressDialog.stop()
            }
        }

        // The second value is cast to Boolean and picks the success or failure message; event
        // types other than these two are ignored.
        viewModel.eventLiveData.observe(this@DocumentActivity) {
            when (it.first) {
                EventType.GeriGonder -> showToast(
                    if (it.second as Boolean) R.string.EvrakIlkParafciyaGeriGonderildi
                    else R.string.EvrakIlkParafciyaGeriGonderilemedi
                )
                EventType.ParaflaGonder -> showToast(
                    if (it.second as Boolean) R.string.EvrakParaflandi
                    else R.string.EvrakParaflanamadi
                )
                else -> {}
            }
        }

        // The alert is built from evrakKey and the two dates taken from the intent, so it does not
        // wait for the loaded response.
        ButtonUyariEkle.setOnClickListener {
            val fragment = BottomSheetFragment()
            val bundle = Bundle()
            bundle.putParcelable(
                "alert",
                Alert(evrakKey, 0, 0, "", sonUyariTarihi, uyariTarihi)
            )
            fragment.arguments = bundle
            fragment.show(supportFragmentManager, fragment.tag)
            dialog.dismiss()
        }
        ButtonKapat.setOnClickListener { dialog.dismiss() }
        ButtonViewContentVisible.setOnClickListener {
            // This local shadows the field: the incoming-document key from the response goes in as
            // its own argument, while this.evrakKey still refers to the activity's field, since
            // the lambda's receiver is the activity.
            val evrakKey = response.gelenEvrakKey
            val evrakIsGelenEvrak = response.gelenEvrakMi
            viewModel.downloadPdf(this.evrakKey, otobanMi, evrakKey, evrakIsGelenEvrak, response.evrakTar)
            dialog.dismiss()
        }
        ButtonGeriVisible.setOnClickListener {
            // False for the two Kapatma list types and true for all others; the sendBackLiveData
            // observer handles the result.
            val controlVisibleList = documentListType != "KapatmaParafBekleyen" && documentListType != "KapatmaImzaBekleyen"
            viewModel.getPersonListOnRoute(this.evrakKey, controlVisibleList)
            dialog.dismiss()
        }

        ButtonParaflaGonderVisible.setOnClickListener {
            // Uses the key from the loaded response rather than the intent's evrakKey; the outcome
            // arrives as an EventType.ParaflaGonder event.
            viewModel.batchParaph(response.currentEvrakKey!!)
            dialog.dismiss()
        }
        // Unlike the other mobile-sign buttons, this handler leaves the bottom sheet open.
        ButtonMobilParaflaGonderVisible.setOnClickListener {
            startMobileSignActivity("ButtonMobilParaflaGonder")
        }
        ButtonMobilImzalaGonderVisible.setOnClickListener {
            startMobileSignActivity("ButtonMobilImzalaGonder")
            dialog.dismiss()
        }
        ButtonEImzaBekleyendenMobilImzalaVisible.setOnClickListener {
            startMobileSignActivity("ButtonEImzaBekleyendenMobilImzala")
            dialog.dismiss()
        }
        ButtonHavaleOnayiOnaylaVisible.setOnClickListener {
            viewModel.transfersApproval(evrakKey, evrakHavaleKey, gonderenTeskilatKey)
            dialog.dismiss()
        }
        ButtonImzalaGonderVisible.setOnClickListener {
            viewModel.batchDocumentSign(response)
            dialog.dismiss()
        }
        ButtonElektronikImzalaVisible.setOnClickListener {
            // A non-empty stored certificate sends the user straight to ArkSigningActivity;
            // otherwise InitialActivity is opened first. Both receive the same extras, with a
            // one-element key list holding the intent's evrakKey.
            val sharedPreferences = getSharedPreferences("cardReaderSettings", MODE_PRIVATE)
            val certificateBase64 = sharedPreferences.getString("certificateBase64", "")
            if (!certificateBase64.isNullOrEmpty()) {
                val intent = Intent(this, ArkSigningActivity::class.java)
                intent.putIntegerArrayListExtra("evrakkey.list", arrayListOf(evrakKey))
                intent.putExtra("has.document", true)
                intent.putExtra("resource.name", documentListType)
                startActivity(intent)
            } else {
                val intent = Intent(this, InitialActivity::class.java)
                intent.putIntegerArrayListExtra("evrakkey.list", arrayListOf(evrakKey))
                intent.putExtra("has.document", true)
                intent.putExtra("resource.name", documentListType)
                startActivity(intent)
            }
            dialog.dismiss()
        }

        ButtonHavaleEtVisible.setOnClickListener {
            // A one-element list pairing this document's key with its gizlilikTipNo; it is passed
            // as Serializable, which ArrayList satisfies.
            val arrayList = arrayListOf(GetFavoritesUnitListForTransfer(evrakKey, gizlilikTipNo))
            val intent = Intent(this, HavaleActivity::class.java)
            intent.putExtra("array", arrayList as Serializable)
            startActivity(intent)
            dialog.dismiss()
        }
        // Same download call as ButtonViewContentVisible, but tapping the preview image has no
        // dialog to dismiss.
        findViewById<ImageView>(R.id.imageView).setOnClickListener {
            val evrakKey = response.gelenEvrakKey
            val evrakIsGelenEvrak = response.gelenEvrakMi
            viewModel.downloadPdf(this.evrakKey, otobanMi, evrakKey, evrakIsGelenEvrak, response.evrakTar)
        }
    }

    /**
     * Both branches pass a one-element list holding the evrakKey from the loaded response, not the
     * intent's evrakKey. The !! throws if the response has no key.
     */
    private fun openSendBackWithoutPersonList() {
        val arrayList = ArrayList<Int>()
        arrayList.add(response.evrakKey!!)

        // The two OIB list types get the isAutoban flag; every other type is sent as a batch
        // instead.
        val intent = if (documentListType == "ParafBekleyenOIB" || documentListType == "ImzaBekleyenOIB") {
            Intent(this@DocumentActivity, SendBackActivity::class.java).apply {
                putExtra("documentListType", documentListType)
                putExtra("array", arrayList as Serializable)
                putExtra("isAutoban", true)
                putExtra("gelenGidenTipNo", gelenGidenTipNo)
            }
        } else {
            Intent(this@DocumentActivity, SendBackActivity::class.java).apply {
                putExtra("array", arrayList as Serializable)
                putExtra("gelenGidenTipNo", gelenGidenTipNo)
                putExtra("documentListType", documentListType)
                putExtra("batch", true)
            }
        }

        startActivity(intent)
    }

    /**
     * Only the key and the button's resource name are passed; the caller decides whether to
     * dismiss the bottom sheet.
     */
    private fun startMobileSignActivity(resourceName: String) {
        val intent = Intent(this@DocumentActivity, MobileSignActivity::class.java).apply {
            putExtra("evrakKey", evrakKey)
            putExtra("ResourceName", resourceName)
        }
        startActivity(intent)
    }

    /**
     * Also stores the response for later handlers, so every tap after this point uses this
     * document. The info rows are only ever set to VISIBLE here, never back to GONE, while their
     * texts are assigned whether or not the row is shown.
     */
    private fun initViewWithResponse(documentResponse: DocumentResponse) {
        response = documentResponse
        if (!documentResponse.documentSubject.isNullOrEmpty())
            supportActionBar?.title = documentResponse.documentSubject
        findViewById<ImageView>(R.id.imgE_Imza).visibility =
            if (imzalimi == 0)
                View.GONE
            else
                View.VISIBLE
        // The same three text views are filled from gonderenBirimAdi, konu and evrakNo when
        // otobanMi is set, and from originOfIncoming, personOfDocumentPreparing and
        // numberOfDocument otherwise.
        if (otobanMi) {
            findViewById<TextView>(R.id.txtOriginOfIncoming1).text = response.gonderenBirimAdi
            findViewById<TextView>(R.id.txtPersonOfDocumentPreparing).text = response.konu
            if (!response.evrakNo.isNullOrEmpty())
                findViewById<LinearLayout>(R.id.linearNumber).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNumberOfDocument).text = response.evrakNo
            ButtonUyariEkle.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtOriginOfIncoming1).text = response.originOfIncoming
            findViewById<TextView>(R.id.txtPersonOfDocumentPreparing).text = response.personOfDocumentPreparing
            if (!response.numberOfDocument.isNullOrEmpty())
                findViewById<LinearLayout>(R.id.linearNumber).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNumberOfDocument).text = response.numberOfDocument
        }
        // The date row appears only when both evrakTar and kayitTar are non-empty; one date alone
        // is written to its text view but stays hidden.
        if (!response.evrakTar.isNullOrEmpty() && !response.kayitTar.isNullOrEmpty())
            findViewById<LinearLayout>(R.id.linearDate).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtEvrakTar).text = response.evrakTar
        findViewById<TextView>(R.id.txtKayitTar).text = response.kayitTar
        if (!response.miat.isNullOrEmpty())
            findViewById<LinearLayout>(R.id.linearMiat).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtMiat).text = response.miat
        if (response.takipNo != 0 || response.takipNo == null)
            findViewById<LinearLayout>(R.id.linearTakipNo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtTakipNo).text = response.takipNo.toString()
        if (!response.documentDistributionList.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.linearDocumentDistributionList).visibility = View.VISIBLE
            // This count is the list's size, whereas the attachment and relation counts below come
            // from separate response fields.
            findViewById<TextView>(R.id.txtDocumentDistributionListCount).text =
                response.documentDistributionList!!.size.toString()
        }
        if (!response.attachmentList.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.linearAttachmentNameList).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtAttachmentCount).text =
                response.attachmentCount.toString()
        }
        if (!response.documentInterestList.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.linearDocumentRelationNameList).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtDocumentRelationCount).text =
                response.documentRelationCount.toString()
        }
        if (!response.documentText.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.linearDocumentText).visibility = View.VISIBLE
            // The flag-taking fromHtml overload exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                findViewById<TextView>(R.id.txtDocumentText).text =
                    Html.fromHtml(response.documentText, Html.FROM_HTML_MODE_COMPACT)
            else
                findViewById<TextView>(R.id.txtDocumentText).text =
                    Html.fromHtml(response.documentText)
        }
        // Each action button mirrors one boolean flag in the response; ButtonUyariEkle and
        // ButtonKapat are not driven by these flags.
        ButtonEImzaBekleyendenMobilImzalaVisible.visibility =
            if (response.buttonEImzaBekleyendenMobilImzalaVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonHavaleOnayiOnaylaVisible.visibility =
            if (response.buttonHavaleOnayiOnaylaVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonImzalaGonderVisible.visibility =
            if (response.buttonImzalaGonderVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonMobilImzalaGonderVisible.visibility =
            if (response.buttonMobilImzalaGonderVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonMobilParaflaGonderVisible.visibility =
            if (response.buttonMobilParaflaGonderVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonParaflaGonderVisible.visibility =
            if (response.buttonParaflaGonderVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonHavaleEtVisible.visibility =
            if (response.buttonHavaleEtVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonGeriVisible.visibility =
            if (response.buttonGeriVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonElektronikImzalaVisible.visibility =
            if (response.buttonElektronikImzalaVisible)
                View.VISIBLE
            else
                View.GONE
        ButtonViewContentVisible.text = getString(R.string.ButtonPDFGoster)
        // Scrolls back to the top after the content has been filled.
        findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow, enabled in onCreate, simply finishes this activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
