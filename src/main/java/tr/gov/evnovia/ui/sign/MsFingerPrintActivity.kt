/*
 * Walks the user through signing each data item of a previously prepared list, showing that item's
 * fingerprint and sending one signing request per item. The intent supplies the prepared response
 * and a resource name, the send button starts the chain, and the shared index field tracks which
 * item comes next. Each request is encrypted and sent on an IO thread, and its encrypted result is
 * decrypted and parsed on the main thread. A server error or an unsuccessful signature cancels the
 * activity, while signing the last item finishes it with RESULT_OK.
 */
package tr.gov.evnovia.ui.sign

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.MobileSign
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.sign.MobileSignResult
import tr.gov.evnovia.api.response.sign.PrepareMobileSignResponse
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

@AndroidEntryPoint
class MsFingerPrintActivity : Hilt_MsFingerPrintActivity() {

    @Inject
    lateinit var apiClient: ApiClient

    /**
     * Set in onCreate from the "result" extra; its item list and transactionUID must be non-null,
     * or the !! assertions throw.
     */
    lateinit var prepareMobileSignResponse: PrepareMobileSignResponse

    lateinit var resourceName: String

    /**
     * Zero-based position of the next item to sign; it only advances after a successful signature,
     * so it also counts the items signed so far.
     */
    var index: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ms_finger_print)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both extras must be present, otherwise the !! assertions throw before any view is
        // filled.
        prepareMobileSignResponse =
            intent.getParcelableExtra<PrepareMobileSignResponse>("result")!!
        resourceName = intent.getStringExtra("ResourceName")!!

        // Shows the first item before any request is sent, so the list must be non-empty or
        // first() throws.
        findViewById<TextView>(R.id.txtVeri).text =
            "Veri 1/${prepareMobileSignResponse.imzalanacakVeriList!!.size}"
        findViewById<TextView>(R.id.txtFingerPrint).text =
            prepareMobileSignResponse.imzalanacakVeriList!!.first().parmakIzi

        findViewById<MaterialButton>(R.id.btnSend).setOnClickListener {
            showLoading()
            sendRequest()
        }
    }

    // Signs the data items one after another; each success triggers the next request.
    private fun sendRequest() {

        // Refreshes both labels to the item about to be signed, so every chained call updates the
        // screen.
        findViewById<TextView>(R.id.txtVeri).text =
            "Veri ${prepareMobileSignResponse.imzalanacakVeriList!![index].fingerPrintMofN}"

        findViewById<TextView>(R.id.txtFingerPrint).text =
            prepareMobileSignResponse.imzalanacakVeriList!![index].parmakIzi

        // The request number is one-based: index 0 sends 1, and index 2 sends 3.
        val request = MobileSign(
            index.inc(),
            resourceName,
            prepareMobileSignResponse.transactionUID!!,
        )

        // The resource name "permission" selects mobileSignPys, and any other value selects
        // mobileSign; both take the encrypted request.
        val single =
            if (resourceName == "permission")
                apiClient.mobileSignPys(encryptParamObject(request))
            else
                apiClient.mobileSign(encryptParamObject(request))

        // The network call runs on the IO scheduler, and callbacks return on the main thread so
        // they can update views and finish the activity.
        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<MobileSignResult>> {
                override fun onSuccess(response: BaseResponse<MobileSignResult>) {
                    // Only code 200 carries an encrypted result object; any other code shows
                    // resultDescription and cancels.
                    if (response.resultCode == 200) {
                        val decryptedModel = AESEncyption.decrypt(response.resultObjectEnc)
                        val resultType = object : TypeToken<MobileSignResult>() {}.type
                        val result = Gson().fromJson<Any>(decryptedModel, resultType) as MobileSignResult
                        if (!result.mobileSignSuccessed) {
                            showAlert(addServerError(result.resultMessage))
                            setResult(RESULT_CANCELED)
                            finish()
                        } else {
                            // Example with three items: a success at index 0 raises it to 1, shows
                            // a toast and signs the next item, while a success at index 2 raises
                            // it to 3, which equals the size, so the activity finishes.
                            index = index.inc()
                            if (index == prepareMobileSignResponse.imzalanacakVeriList!!.size)
                                finishActivity(result.resultMessage)
                            else {
                                showToast("$index. veri imzalandı.")
                                sendRequest()
                            }
                        }
                    } else {
                        hideLoading()
                        val alert = addServerError(response.resultDescription)
                        showAlert(alert) {
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {}

                // The activity stays open and index is unchanged, so pressing send again retries
                // the same item.
                override fun onError(e: Throwable) {
                    hideLoading()
                    showAlert(e)
                }
            })
    }

    private fun finishActivity(resultMessage: String) {
        showToast(resultMessage)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Leaves without calling setResult, so the caller receives Android's default RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
