/*
 * Lets the user send one or more documents back, reading all inputs from intent extras and turning
 * a button press into one of three view-model requests. In batch or Autoban mode it shows the
 * collected keys and hides the person spinner. Otherwise it fills the spinner from the passed
 * person list and labels the button for either first-signer sending or a plain send-back. The view
 * model's result LiveData then closes the screen after a success alert or shows the server's
 * message.
 */
package tr.gov.evnovia.ui.send_back

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.activity_send_back.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.BatchClosingApproval
import tr.gov.evnovia.api.response.route.DocumentPerson
import tr.gov.evnovia.api.response.route.GetPersonListResponse
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

@AndroidEntryPoint
class SendBackActivity : Hilt_SendBackActivity() {

    private val viewModel: SendBackViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_back)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Geri Gönder"
        initViewModel(viewModel)
        // Only the non-batch, non-Autoban branch below needs this response, and it forces it
        // non-null, so callers on that path must pass the "response" extra.
        val getPersonListResponse =
            intent.getParcelableExtra("response") as GetPersonListResponse?
        val gelenGidenTipNo = intent.getStringExtra("gelenGidenTipNo")
        val documentListType = intent.getStringExtra("documentListType")
        // A missing key reads as 0, which sendBack treats as "no single document" and uses the
        // "array" key list instead.
        val evrakKey = intent.getIntExtra("evrakKey", 0)
        val kapatma = intent.getBooleanExtra("kapatma", false)
        val batchClosingApproval: BatchClosingApproval? =
            intent.getParcelableExtra("BatchClosingApproval")
        val batch = intent.getBooleanExtra("batch", false)
        val isAutoban = intent.getBooleanExtra("isAutoban", false)
        val keyList =
            intent.getIntegerArrayListExtra("array") as ArrayList<Int>?

        if (batch || isAutoban) {
            linearBatch.visibility = View.VISIBLE
            linearPersonel.visibility = View.GONE
            txtBatchKeys.text = keyList.toString()
        } else {
            // The response decides the flow: first-signer sending gets its own label and, on
            // click, its own request.
            btnSend.text =
                if (getPersonListResponse!!.isDocumentToFirstSignerSending) getString(
                    R.string.ilk_paraflayana_gonder
                ) else getString(R.string.geri_gonder)
            val adapter = SpinnerAdapter(
                applicationContext,
                getPersonListResponse!!.documentPersonList
            )
            spinner.adapter = adapter
        }

        btnSend.setOnClickListener {
            val description = edtDescription.text.toString().trim()
            // Batch sends go straight out with no person key (null); when the "array" extra is
            // missing the click sends nothing.
            if (batch) {
                if (keyList != null)
                    viewModel.sendDocumentBack(documentListType, isAutoban, keyList, gelenGidenTipNo?.toInt(), description, null)
            } else {
                // Autoban mode never fills the spinner, so it sends person key 0 instead of
                // reading the selection; the cast works because the adapter's getItem returns
                // DocumentPerson entries.
                val personelKisiKey =
                    if (isAutoban) 0 else (spinner.selectedItem as DocumentPerson).personelKisiKey
                // With a person list that asks for first-signer sending only evrakKey is sent; in
                // every other case, including no list at all, sendBack builds the request.
                getPersonListResponse?.let {
                    if (getPersonListResponse.isDocumentToFirstSignerSending) {
                        viewModel.sendDocumentBackToFirstSigner(evrakKey)
                    } else {
                        sendBack(
                            documentListType,
                            kapatma,
                            batchClosingApproval,
                            evrakKey,
                            keyList,
                            isAutoban,
                            gelenGidenTipNo,
                            description,
                            personelKisiKey
                        )
                    }
                } ?: run {
                    sendBack(
                        documentListType,
                        kapatma,
                        batchClosingApproval,
                        evrakKey,
                        keyList,
                        isAutoban,
                        gelenGidenTipNo,
                        description,
                        personelKisiKey
                    )
                }
            }
        }

        // An Event(true) goes out on every result, success or failure; first is the success flag
        // and, on failure, second holds the server's error text.
        viewModel.result.observe(this){
            RxBus.publish(Event(true))
            if(it.first){
                showAlert(getString(R.string.EvrakGeriGonderildi)){
                    finish()
                }
            } else {
                showAlert(it.second as String)
            }
        }
    }

    private fun sendBack(
        documentListType: String?,
        kapatma: Boolean,
        batchClosingApproval: BatchClosingApproval?,
        evrakKey: Int,
        array: ArrayList<Int>?,
        isAutoban: Boolean,
        gelenGidenTipNo: String?,
        description: String,
        personelKisiKey: Int
    ) {
        // The closing path sends only the single BatchClosingApproval from the intent, which must
        // be present here.
        if (kapatma) {
            val list = ArrayList<BatchClosingApproval>()
            list.add(batchClosingApproval!!)
            viewModel.batchClosingApprovalSendBack(list)
        } else {
            val list = ArrayList<Int>()
            // Example: evrakKey 42 sends [42]; evrakKey 0 with array [7, 9] sends [7, 9], and then
            // array must be non-null.
            if (evrakKey != 0) {
                list.add(evrakKey)
            } else {
                list.addAll(array!!)
            }
            viewModel.sendDocumentBack(
                documentListType,
                isAutoban,
                list,
                gelenGidenTipNo?.toInt(),
                description,
                personelKisiKey
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow in the action bar closes the screen like the back button.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
