/*
 * Sends the three kinds of send-back request to the server. Each method encrypts its parameter
 * object with encryptParamObject, runs the call on the IO scheduler and handles the reply on the
 * main thread. All follow one pattern: set loading true, clear it on success or error, map
 * resultCode 200 to result (true, payload) and any other code to result (false, description passed
 * through addServerError), and hand exceptions to appError. SendBackActivity observes result to
 * show its alerts and finish.
 */
package tr.gov.evnovia.ui.send_back

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamArray
import tr.gov.evnovia.api.request.BatchClosingApproval
import tr.gov.evnovia.api.request.EvrakKeyRequest
import tr.gov.evnovia.api.request.SendDocumentBack
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class SendBackViewModel @Inject constructor(
    private var apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    fun sendDocumentBack(
        documentListType: String?,
        otoban: Boolean,
        evrakKey: List<Int>,
        gelenGidenTipNo: Int?,
        description: String,
        personelKisiKey: Int?
    ) {
        loading.value = true

        // toMutableList copies the keys into a new list, so the request does not share the
        // caller's list.
        val param = SendDocumentBack(
            documentListType,
            evrakKey.toMutableList(),
            gelenGidenTipNo,
            description,
            personelKisiKey
        )

        val call: Single<BaseResponse<Any>>

        // The flag only picks the endpoint; both get the same encrypted payload.
        if (otoban)
            call = apiClient.autobahnSendDocumentsBack(encryptParamObject(param))
        else
            call = apiClient.sendDocumentBack(encryptParamObject(param))

        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<*>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<*>) {
                    loading.value = false
                    if (baseResponse.resultCode == 200) {
                        // The success payload is a bare Any object; the activity reads only the
                        // flag.
                        result.value = Pair(true, Any())
                    } else {
                        result.value = Pair(false, baseResponse.resultDescription.addServerError())
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    fun sendDocumentBackToFirstSigner(evrakKey: Int) {
        loading.value = true
        // The second EvrakKeyRequest argument is left null; only the document key is sent.
        val param = EvrakKeyRequest(evrakKey,null)
        apiClient.sendDocumentBackToFirstSigner(encryptParamObject(param))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode == 200) {
                        // The encrypted result is decrypted with AESEncyption.decrypt and parsed
                        // by Gson into an untyped value, which becomes the success payload.
                        val liste = Gson().fromJson<Any>(
                            AESEncyption.decrypt(baseResponse.resultObjectEnc),
                            object : TypeToken<Any?>() {}.type
                        )
                        result.value = Pair(true, liste)
                    } else {
                        result.value =
                            Pair(false, baseResponse.resultDescription.addServerError())
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Wraps the approvals in BaseParamArray so the whole list goes out as one encrypted request.
     */
    fun batchClosingApprovalSendBack(arrayList: ArrayList<BatchClosingApproval>){
        loading.value = true
        val param = BaseParamArray(arrayList)
        apiClient.batchClosingApprovalSendBack(encryptParamObject(param))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<Any>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<Any>) {
                    loading.value = false
                    if (baseResponse.resultCode == 200) {
                        // Here the payload is resultObjectEnc exactly as received, without
                        // decrypting.
                        result.value = Pair(true, baseResponse.resultObjectEnc)
                    } else {
                        result.value =
                            Pair(false, baseResponse.resultDescription.addServerError())
                    }
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }
}
