/*
 * Shows a list of documents and lets the user act on one item through adapter callbacks or on a
 * selection through a bottom sheet of batch buttons. onCreate reads the list type, dates and an
 * optional search result from the intent, wires the bottom sheet and the view model observers,
 * then calls getData. getData either shows the search result directly or asks the view model for
 * the list. resultObserver then sets each batch button's visibility from the response flags and
 * builds a fresh adapter. The fields evrakKey, gelenGidenTipNo and batchClosingApproval are filled
 * by the menu handlers before a view model call and are read later when getPersonListResponse
 * fires.
 */
package tr.gov.evnovia.ui.document_list

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_document_list.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.BatchClosingApproval
import tr.gov.evnovia.api.request.GetFavoritesUnitListForTransfer
import tr.gov.evnovia.api.response.document_list.Document
import tr.gov.evnovia.api.response.document_list.DocumentListResponse
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.havale.HavaleActivity
import tr.gov.evnovia.ui.pdf.PdfActivity
import tr.gov.evnovia.ui.send_back.SendBackActivity
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.ServiceProgressDialog
import tr.gov.evnovia.util.actionViewIntent
import tr.gov.evnovia.util.isConnected

/**
 * Implements DocumentListAdapter.OnClickListener, so every adapter built in setAdapter calls back
 * into onItemClick, the menu handlers and buttonVisibility.
 */
@AndroidEntryPoint
class DocumentListActivity : Hilt_DocumentListActivity(), DocumentListAdapter.OnClickListener {

    /**
     * Created once in onCreate. All batch button fields are looked up from its content view, so
     * they are only usable after onCreate has run.
     */
    private lateinit var dialog: BottomSheetDialog
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Passed, together with the two dates, unchanged to every getDocumentList call; this class
     * never changes it after reading the intent.
     */
    private var checked: Boolean = false
    /**
     * Set from the RxBus event and consumed by onResume, which reloads the list and resets it to
     * false.
     */
    private var onResumeStatus = false
    /**
     * Assigned only by resultObserver on a successful DocumentListResponse. The hiding branch of
     * buttonVisibility reads it, so that branch relies on a list having arrived through the view
     * model.
     */
    private lateinit var response: DocumentListResponse
    /**
     * When the intent carries a "search" response, getData shows its list as is and never asks the
     * view model for a list.
     */
    private var documentSearchResponse: DocumentListResponse? = null
    private val viewModel: DocumentListViewModel by viewModels()
    var disposable: Disposable? = null
    /**
     * Stays null until the first non-empty list is shown. Every batch handler wraps its work in
     * adapter?.let, so before then a tap only dismisses the sheet.
     */
    private var adapter: DocumentListAdapter? = null
    /**
     * Each of these bottom sheet buttons is shown or hidden by resultObserver from the matching
     * flag in the latest DocumentListResponse.
     */
    private lateinit var ButtonEImzaCokluVisible: MaterialButton
    private lateinit var ButtonElektronikParaflaCokluVisible: MaterialButton
    private lateinit var ButtonGeriCokluVisible: MaterialButton
    private lateinit var ButtonHavaleEtCokluVisible: MaterialButton
    private lateinit var ButtonHavaleOnaylaCokluVisible: MaterialButton
    private lateinit var ButtonImzalaCokluVisible: MaterialButton
    private lateinit var ButtonParaflaCokluVisible: MaterialButton
    private lateinit var ButtonKapat: MaterialButton
    private lateinit var ButtonCikartCokluVisible: MaterialButton
    /**
     * Used as the key for the title text, passed with !! to getDocumentList, and compared with
     * "KapatmaParafBekleyen" and "KapatmaImzaBekleyen" to pick the closing approval variants of
     * the batch calls.
     */
    private var documentListType: String? = null
    /**
     * Turned on by resultObserver whenever any batch flag is true and never set back to false
     * here. Each new adapter receives its current value.
     */
    private var showCheckBox = false
    @Deprecated("onResume silinecek")
    private var evrakDownloadClickStatus = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_list)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViewModel(viewModel)
        viewModel.documentListActivity = this

        documentSearchResponse = intent.getParcelableExtra("search")

        documentListType = intent.getStringExtra("DocumentListType")
        startDate = intent.getStringExtra("startDate")
        endDate = intent.getStringExtra("endDate")
        checked = intent.getBooleanExtra("checked", false)



        recyclerView.layoutManager = LinearLayoutManager(this)
        // Inflated without a parent; dialog.setContentView attaches it to the sheet.
        val view = layoutInflater.inflate(R.layout.bottom_sheet_document_list, null)
        dialog = BottomSheetDialog(this)
        dialog.setContentView(view)

        fabButton.setOnClickListener { dialog.show() }

        // Looked up on the dialog after setContentView. The !! throws at startup if the sheet
        // layout lacks the id.
        ButtonEImzaCokluVisible = dialog.findViewById(R.id.ButtonEImzaCokluVisible)!!
        ButtonElektronikParaflaCokluVisible = dialog.findViewById(R.id.ButtonElektronikParaflaCokluVisible)!!
        ButtonGeriCokluVisible = dialog.findViewById(R.id.ButtonGeriCokluVisible)!!
        ButtonHavaleEtCokluVisible = dialog.findViewById(R.id.ButtonHavaleEtCokluVisible)!!
        ButtonHavaleOnaylaCokluVisible = dialog.findViewById(R.id.ButtonHavaleOnaylaCokluVisible)!!
        ButtonImzalaCokluVisible = dialog.findViewById(R.id.ButtonImzalaCokluVisible)!!
        ButtonParaflaCokluVisible = dialog.findViewById(R.id.ButtonParaflaCokluVisible)!!
        ButtonCikartCokluVisible = dialog.findViewById(R.id.ButtonCikartCokluVisible)!!

        dialog.findViewById<MaterialButton>(R.id.ButtonKapat)!!.setOnClickListener {
            dialog.dismiss()
        }
        // A missing or empty stored certificate sends the selected keys to InitialActivity;
        // otherwise they go to ArkSigningActivity. Both get the same three extras.
        ButtonEImzaCokluVisible.setOnClickListener {
            val certificate =
            getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE)
                .getString("certificateBase64", "")
            adapter?.let {
                if (certificate.isNullOrEmpty()) {
                    val selectedIntegers = it.getSelectedEvrakKeys()
                    val intent = Intent(this, InitialActivity::class.java)
                    intent.putIntegerArrayListExtra("evrakkey.list", selectedIntegers)
                    intent.putExtra("has.document", true)
                    intent.putExtra("resource.name", documentListType)
                    startActivity(intent)
                } else {
                    val selectedIntegers = it.getSelectedEvrakKeys()
                    val intent = Intent(this, ArkSigningActivity::class.java)
                    intent.putIntegerArrayListExtra("evrakkey.list", selectedIntegers)
                    intent.putExtra("has.document", true)
                    intent.putExtra("resource.name", documentListType)
                    startActivity(intent)
                }
            }
            dialog.dismiss()
        }
        // Reuses the e-signature handler through callOnClick, so it takes the same certificate
        // check, extras and dismiss.
        ButtonElektronikParaflaCokluVisible.setOnClickListener {
            ButtonEImzaCokluVisible.callOnClick()
        }
        // The closing approval paraph call is used only when the list type is
        // "KapatmaParafBekleyen"; every other type uses batchParaph.
        ButtonParaflaCokluVisible.setOnClickListener {
            adapter?.let {
                if (documentListType == "KapatmaParafBekleyen") {
                    viewModel.batchClosingApprovalParaph(it.getSelectedItems())
                } else {
                    viewModel.batchParaph(it.getSelectedItems())
                }
            }
            dialog.dismiss()
        }
        ButtonImzalaCokluVisible.setOnClickListener {
            adapter?.let {
                if (documentListType == "KapatmaImzaBekleyen") {
                    viewModel.batchClosingApprovalSign(it.getSelectedItems())
                } else {
                    viewModel.batchDocumentSign(it.getSelectedItems())
                }
            }
            dialog.dismiss()
        }
        // Every selected key is collected, but gelenGidenTipNo and isAutoban are overwritten on
        // each pass. For example, selecting A (tip "1") then B (tip "2") sends "2" and B's flag.
        // With nothing selected it sends an empty list, "" and false.
        ButtonGeriCokluVisible.setOnClickListener {
            val arrayList = arrayListOf<Int>()
            var gelenGidenTipNo = ""
            var isAutoban: Boolean? = false
            adapter?.let {
                for (document: Document in it.getSelectedItems()) {
                    gelenGidenTipNo = document.gelenGidenTipNo!!
                    isAutoban = document.otobanMi
                    arrayList.add(document.evrakKey!!)
                }
                val intent = Intent(this, SendBackActivity::class.java)
                intent.putExtra("array", arrayList)
                intent.putExtra("gelenGidenTipNo", gelenGidenTipNo)
                intent.putExtra("batch", true)
                intent.putExtra("isAutoban", isAutoban)
                intent.putExtra("documentListType", documentListType)
                startActivity(intent)
            }
            dialog.dismiss()
        }
        // Pairs each selected document's evrakKey with its gizlilikTipNo. The !! on either throws
        // if a selected item lacks it.
        ButtonHavaleEtCokluVisible.setOnClickListener {
            adapter?.let {
                val items: ArrayList<GetFavoritesUnitListForTransfer> = ArrayList()
                for (document: Document in it.getSelectedItems()) {
                    items.add(
                        GetFavoritesUnitListForTransfer(
                            evrakKey = document.evrakKey!!,
                            gizlilikTipNo = document.gizlilikTipNo!!
                        )
                    )
                }
                val intent = Intent(this, HavaleActivity::class.java)
                intent.putExtra("array", items)
                startActivity(intent)
            }
            dialog.dismiss()
        }
        ButtonHavaleOnaylaCokluVisible.setOnClickListener {
            adapter?.let {
                viewModel.transfersApproval(it.getSelectedItems())
            }
            dialog.dismiss()
        }
        ButtonCikartCokluVisible.setOnClickListener {
            adapter?.let {
                viewModel.deleteFollowingsForPerson(it.getSelectedItems())
            }
            dialog.dismiss()
        }

        viewModel.apply {
            // A true result reloads the list with the same type, dates and checked flag used at
            // startup.
            batchResponse.observe(this@DocumentListActivity, Observer {
                if (it) {
                    getDocumentList(documentListType!!, startDate, endDate, checked)
                }
            })

            // Reads the fields set by menuButtonGeri before it called getPersonListOnRoute.
            // batchClosingApproval is whatever was last stored: null unless a closing list item
            // went through that handler. "kapatma" is true only for the two closing list types.
            getPersonListResponse.observe(this@DocumentListActivity) {
                if (it.first) {
                    val response = it.second as GetPersonListResponse
                    val intent = Intent(this@DocumentListActivity, SendBackActivity::class.java)
                    intent.putExtra("response", response)
                    intent.putExtra("gelenGidenTipNo", gelenGidenTipNo)
                    intent.putExtra("evrakKey", evrakKey)
                    intent.putExtra("kapatma", (documentListType == "KapatmaParafBekleyen" || documentListType == "KapatmaImzaBekleyen"))
                    intent.putExtra("documentListType", documentListType)
                    intent.putExtra("BatchClosingApproval", batchClosingApproval)
                    startActivity(intent)
                } else {
                    showAlert(getString(R.string.GetPersonListDescription))
                }
            }
            // The first value toggles the dialog and the second must be an Int progress. It is
            // started only if not already showing, so repeated updates just advance it.
            progressDialog.observe(this@DocumentListActivity) {
                if (it.first) {
                    if (!ServiceProgressDialog.isShowing()) ServiceProgressDialog.start(this@DocumentListActivity)
                    ServiceProgressDialog.progressUpdate(it.second as Int)
                } else {
                    ServiceProgressDialog.stop()
                }
            }
            // On success the second value is a string handed to actionViewIntent; on failure the
            // same slot holds the alert text.
            pdfDownloadResult.observe(this@DocumentListActivity) {
                if (it.first) {
                    actionViewIntent(it.second as String)
                } else {
                    showAlert(it.second as String)
                }
            }
            result.observe(this@DocumentListActivity, resultObserver)

        }

        // Runs after every observer is registered, so the list requested here is handled by
        // resultObserver.
        getData()


        // Only records the event's status; the reload happens at the next onResume.
        disposable = RxBus.listen(Event::class.java).subscribe { onResumeStatus = it.status }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the RxBus subscription so events no longer reach this destroyed activity.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Reloads when an event flagged it, and also on every resume while the device reports no
        // connection. The flag is cleared either way.
        if (onResumeStatus || !isConnected(this)) {
            getData()
            onResumeStatus = false
        }
    }

    /**
     * With no search result it sets the title from AppData and requests the list. With one it
     * shows that list at once, without touching the batch buttons, so showCheckBox keeps its
     * current value. The fab is hidden on every call and comes back only through buttonVisibility.
     */
    private fun getData() {
        documentSearchResponse.let {
            if (it == null) {
                if (evrakDownloadClickStatus) {
                    evrakDownloadClickStatus = false
                    return
                }
                txtTitle.text = AppData.getString(applicationContext, documentListType!!)
                viewModel.getDocumentList(documentListType!!, startDate, endDate, checked)
            } else {
                supportActionBar?.title = getString(R.string.evrak_arama_title)
                setAdapter(it.documentList)
            }
        }

        fabButton.visibility = View.GONE
    }

    /**
     * Shows the internet message in place of the list. The old adapter is emptied but kept, so
     * later selections still go through it.
     */
    private fun internetExceptionAdapter() {
        txtEmpty.visibility = View.VISIBLE
        txtCount.visibility = View.INVISIBLE
        txtEmpty.text = getString(R.string.internet_exception)
        adapter?.clearList()
    }

    /**
     * The pair's first value marks success and the type of the second picks the case. Success with
     * a DocumentListResponse updates buttons and list; success with a String opens PdfActivity on
     * that path. Failure with a String shows it as an alert; failure with a DocumentListResponse
     * shows the offline state. Any other type is ignored.
     */
    private val resultObserver: Observer<Pair<Boolean, Any?>> = Observer {
        if (it.first) {
            if (it.second is DocumentListResponse) {
                response = it.second as DocumentListResponse
                response.run {
                    ButtonEImzaCokluVisible.visibility = if (buttonElektronikImzalaCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonGeriCokluVisible.visibility = if (buttonGeriCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonHavaleEtCokluVisible.visibility = if (buttonHavaleEtCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonHavaleOnaylaCokluVisible.visibility = if (buttonHavaleOnaylaCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonImzalaCokluVisible.visibility = if (buttonImzalaCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonParaflaCokluVisible.visibility = if (buttonParaflaCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    ButtonCikartCokluVisible.visibility = if (buttonCikartCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    ButtonElektronikParaflaCokluVisible.visibility = if (buttonElektronikParaflaCokluVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    // Any true flag turns checkboxes on, and nothing here turns them off. If a
                    // first response has buttonGeriCokluVisible true and a later one has all flags
                    // false, the later adapter still shows checkboxes while every batch button is
                    // GONE.
                    if (buttonElektronikImzalaCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonGeriCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonHavaleEtCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonHavaleOnaylaCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonImzalaCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonParaflaCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonCikartCokluVisible) {
                        showCheckBox = true
                    }
                    if (buttonElektronikParaflaCokluVisible) {
                        showCheckBox = true
                    }

                    // Called after showCheckBox is settled so the new adapter gets the right
                    // value.
                    setAdapter(documentList)
                }

            } else if (it.second is String) {
                val intent = Intent(this@DocumentListActivity, PdfActivity::class.java)
                intent.putExtra("file_path", it.second as String)
                startActivity(intent)
            }
        } else {
            if (it.second is String) {
                showAlert(it.second as String)
            } else {
                if (it.second is DocumentListResponse) {
                    internetExceptionAdapter()
                }
            }
        }
    }

    /**
     * A null or empty list shows the empty text and clears the current adapter without replacing
     * it. Otherwise a new adapter is built on a mutable copy of the list each time; 12 documents
     * put 12 into the evrak_listelenmektedir text.
     */
    private fun setAdapter(documentList: List<Document>?) {
        if (documentList.isNullOrEmpty()) {
            txtEmpty.visibility = View.VISIBLE
            adapter?.clearList()
            txtCount.visibility = View.INVISIBLE
        } else {
            txtEmpty.visibility = View.GONE
            txtCount.visibility = View.VISIBLE
            txtCount.text = getString(R.string.evrak_listelenmektedir, documentList.size)
            adapter = DocumentListAdapter(
                documentListType,
                documentList.toMutableList(),
                this,
                showCheckBox
            )
            recyclerView.adapter = adapter
        }

    }

    /**
     * Requires otobanMi to be non-null. An item with otobanEvrakKey 0 and evrakKey 55 opens 55
     * with otobanMi false. One with otobanEvrakKey 77 opens 77 with the item's otobanMi. A null
     * otobanEvrakKey reaches the !! branch and throws.
     */
    override fun onItemClick(item: Document) {
        val otobanMi = item.otobanMi!!
        val otobanEvrakKey = item.otobanEvrakKey
        val evrakKey: Int
        val autobanMi: Boolean
        // A zero autoban key means the document's own key is used
        if (otobanEvrakKey == 0) {
            evrakKey = item.evrakKey!!
            autobanMi = false
        } else {
            evrakKey = otobanEvrakKey!!
            autobanMi = otobanMi
        }
        val intent = Intent(this, DocumentActivity::class.java)
        intent.putExtra("evrakKey", evrakKey)
        intent.putExtra("evrakHavaleKey", item.evrakHavaleKey)
        intent.putExtra("gonderenTeskilatKey", item.gonderenTeskilatKey)
        intent.putExtra("otobanMi", autobanMi)
        intent.putExtra("buttonGeriVisible", item.buttonGeriVisible)
        intent.putExtra("gelenGidenTipNo", item.gelenGidenTipNo)
        intent.putExtra("DocumentListType", documentListType)
        intent.putExtra("imzalimi", item.imzalimi)
        intent.putExtra("gizlilikTipNo", item.gizlilikTipNo)
        startActivity(intent)
    }

    /**
     * Stores the key and tip first. Otoban items go straight to SendBackActivity with their otoban
     * key. Others ask the view model for the route's person list, storing batchClosingApproval
     * first for the two closing types; the answer arrives through the getPersonListResponse
     * observer.
     */
    override fun menuButtonGeri(item: Document) {
        initEvrakKeyAndGelenGidenTipNo(item)
        val otobanMi = item.otobanMi!!
        val documentListTypeIsKapat: Boolean
        if (otobanMi) {
            val intent = Intent(this, SendBackActivity::class.java)
            intent.putExtra("array", arrayListOf(item.otobanEvrakKey))
            intent.putExtra("isAutoban", true)
            intent.putExtra("documentListType", documentListType)
            intent.putExtra("gelenGidenTipNo", gelenGidenTipNo)
            startActivity(intent)
        } else {
            if (documentListType == "KapatmaParafBekleyen" || documentListType == "KapatmaImzaBekleyen") {
                initBatchClosingApproval(item)
                documentListTypeIsKapat = true
            } else {
                documentListTypeIsKapat = false
            }
            viewModel.getPersonListOnRoute(item.evrakKey!!, documentListTypeIsKapat)
        }
    }

    /**
     * Shared between the menu handlers, which fill them, and the getPersonListResponse observer,
     * which reads them later.
     */
    private var batchClosingApproval: BatchClosingApproval? = null
    private var gelenGidenTipNo: String? = null
    private var evrakKey: Int = 0

    /**
     * Uses the key chosen by initEvrakKeyAndGelenGidenTipNo, so an item whose evrakKey is 0 is
     * signed under its otoban key.
     */
    override fun menuButtonMobilImzala(item: Document) {
        initEvrakKeyAndGelenGidenTipNo(item)
        val intent = Intent(this, MobileSignActivity::class.java)
        intent.putExtra("evrakKey", evrakKey)
        intent.putExtra("ResourceName", documentListType)
        startActivity(intent)
    }

    /**
     * Requires evrakKey and otobanMi to be non-null; the download outcome comes back through the
     * view model's observed results.
     */
    override fun menuButtonEvrakOnizleme(item: Document) {
        viewModel.downloadPdf(
            item.evrakKey!!,
            item.otobanMi!!,
            item.gelenEvrakKey,
            item.evrakTar,
        )
    }

    /**
     * Called by the adapter as selection changes. VISIBLE shows a blue "selected / maximum"
     * counter and slides the fab up 200 pixels over 300 ms. Any other status slides it down, then
     * restores the orange total count from response.
     */
    override fun buttonVisibility(status: Int) {
        if (status == View.VISIBLE) {
            txtCount.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorTextBlue
                )
            )
            txtCount.text =
                "Evrak Seçiniz: ${adapter?.getSelectedEvrakKeys()?.size ?: null} / ${AppData.MAX_LIST_SELECT_SIZE}"

            // The check keeps the slide-in from replaying on every further selection while the fab
            // is already shown.
            if (fabButton.visibility != View.VISIBLE) {
                fabButton.visibility = View.VISIBLE
                ObjectAnimator.ofFloat(
                    fabButton,
                    View.TRANSLATION_Y, 200f, 0f
                ).setDuration(300)
                    .start()
            }
        } else {
            if (fabButton.visibility == View.VISIBLE) {
                val animator = ObjectAnimator.ofFloat(
                    fabButton, View.TRANSLATION_Y, 0f, 200f
                ).setDuration(300)
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Visibility changes only after the slide finishes, so the fab stays drawn
                    // while it moves. The listener then removes itself.
                    override fun onAnimationEnd(animation: Animator) {
                        fabButton.visibility = status
                        animator.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.start()
            }

            txtCount.setTextColor(Color.parseColor("#e75218"))
            txtCount.text = getString(R.string.evrak_listelenmektedir, response.documentList.size)

        }
    }

    /**
     * Falls back to otobanEvrakKey only when evrakKey is exactly 0: evrakKey 0 with otoban key 77
     * gives 77, and evrakKey 55 gives 55. A null evrakKey is not 0 and throws at the !!.
     */
    private fun initEvrakKeyAndGelenGidenTipNo(item: Document) {
        gelenGidenTipNo = item.gelenGidenTipNo
        evrakKey = if (item.evrakKey == 0) {
            item.otobanEvrakKey!!
        } else {
            item.evrakKey!!
        }
    }

    /**
     * All four fields must be present on the item, or the !! throws before the route lookup
     * starts.
     */
    private fun initBatchClosingApproval(item: Document) {
        batchClosingApproval = BatchClosingApproval(
            evrakKey = item.evrakKey!!,
            evrakHavaleKey = item.evrakHavaleKey!!,
            evrakHavalePersonelKey = item.evrakHavalePersonelKey!!,
            havaleDurumTipNo = item.havaleDurumTipNo!!
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow finishes this activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


}
