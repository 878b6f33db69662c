/*
 * Runs the two network calls behind the search screen and posts their outcomes to the loading,
 * result and appError fields inherited from BaseViewModel. Each call sends its request through
 * encryptParamObject, runs on the IO scheduler and is observed on the main thread. With resultCode
 * 200, the encrypted payload is decrypted, parsed with Gson and posted as Pair(true, value). Any
 * other code posts Pair(false, description), and a thrown error goes to appError. Both calls share
 * result, so the screen tells the replies apart by payload type.
 */
package tr.gov.evnovia.ui.search

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamObject
import tr.gov.evnovia.api.request.DetailedDocumentSearch
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.autobahn.Autobahn
import tr.gov.evnovia.api.response.document_list.DocumentListResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class DocumentSearchViewModel @Inject constructor(
        private var apiClient: ApiClient,
        var context: Context
) : BaseViewModel() {
    /**
     * Loads the units for the spinner, sending a default-constructed BaseParamObject.
     */
    fun getExternalUnitListForAutobahn() {
        // loading is cleared again on both the success path and the error path.
        loading.value = true
        val paramObject = BaseParamObject()
        apiClient.getExternalUnitListForAutobahn(paramObject.encryptParamObject())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<List<Autobahn>>> {
                override fun onSubscribe(d: Disposable) {

                }

                @SuppressLint("NullSafeMutableLiveData")
                override fun onSuccess(value: BaseResponse<List<Autobahn>>) {
                    loading.value = false
                    // A non-200 code stops here without decrypting anything, and the description
                    // ends up as the screen's alert text.
                    if (value.resultCode != 200) result.value =
                            Pair(false, value.resultDescription.addServerError())
                    else {
                        val resp = AESEncyption.decrypt(value.resultObjectEnc)
                        // The TypeToken keeps the generic element type, so Gson builds Autobahn
                        // objects instead of generic maps. fromJson<Any> lets the value fit the
                        // Pair's payload slot.
                        val token = object : TypeToken<List<Autobahn>>() {}.type
                        result.value = Pair(true, Gson().fromJson<Any>(resp, token))
                    }
                }

                // Errors go to appError and never to result, so the result observer on the screen
                // sees nothing for them.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    /**
     * Builds DetailedDocumentSearch with AppData.KISI_KEY first. Note that the constructor takes
     * outgoing before approval, then deleted, and the three text filters last, which is not the
     * order of this method's parameters.
     */
    fun documentSearch(
            birimKey: Int,
            startDate: String,
            endDate: String,
            evrakNo: String,
            evrakSayi: String,
            konu: String,
            approvalDocument: Boolean,
            outgoingDocument: Boolean,
            deletedVisible: Boolean
    ) {
        loading.value = true
        val request = DetailedDocumentSearch(AppData.KISI_KEY, birimKey, startDate, endDate, outgoingDocument, approvalDocument, deletedVisible, evrakNo, evrakSayi, konu)
        apiClient.detailedDocumentSearch(request.encryptParamObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<BaseResponse<DocumentListResponse>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    @SuppressLint("NullSafeMutableLiveData")
                    override fun onSuccess(value: BaseResponse<DocumentListResponse>) {
                        loading.value = false
                        if (value.resultCode != 200) result.value =
                                Pair(false, value.resultDescription.addServerError())
                        else {
                            val resp = AESEncyption.decrypt(value.resultObjectEnc)
                            // The activity casts this payload straight to DocumentListResponse, so
                            // the type here must stay in step with that cast.
                            val type = object : TypeToken<DocumentListResponse>() {}.type
                            result.value = Pair(true, Gson().fromJson<Any>(resp, type))
                        }
                    }

                    // As with the unit list, a failed search leaves result untouched and reports
                    // only through appError.
                    override fun onError(e: Throwable) {
                        loading.value = false
                        appError.value = e
                    }
                })
    }
}
