/*
 * Fetches the user's GSM numbers and prepares a mobile signature, publishing each outcome through
 * BaseViewModel's loading, result and appError fields. Each call encrypts its request with
 * encryptParamObject, runs it on the io scheduler and handles the reply on the Android main
 * thread. When a reply has resultCode 200, its resultObjectEnc is decrypted with AESEncyption and
 * parsed by Gson into GsmResult or PrepareMobileSignResponse, then posted as Pair(true, object);
 * any other code posts Pair(false, message). Both kinds share one result field, so observers tell
 * them apart by the type of the second element.
 */
package tr.gov.evnovia.ui.sign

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
import tr.gov.evnovia.api.request.PrepareMobileSignRequest
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.gsm.GsmResult
import tr.gov.evnovia.api.response.gsm.Operator
import tr.gov.evnovia.api.response.sign.PrepareMobileSignResponse
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject

class MobileSignViewModel  @Inject constructor(
    private var apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    // get gsm numbers
    fun getGsmNumbers() {

        // Cleared in both onSuccess and onError, so loading stays true only until the reply or
        // error arrives.
        loading.value = true

        // base param object, encrypted before the request
        var param = BaseParamObject()

        //request get gsm infos
        apiClient.getGsmInfos(encryptParamObject(param))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<GsmResult>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(t: BaseResponse<GsmResult>) {

                    loading.value = false

                    // Any code other than 200, including other 2xx codes, is reported as a failure
                    // with the server's description passed through addServerError, and no
                    // decryption is tried.
                    if (t.resultCode != 200) {
                        result.value = Pair(false, t.resultDescription.addServerError())
                        return
                    }

                    //if success, get response data and set result live data.
                    val rawResponse = AESEncyption.decrypt(t.resultObjectEnc)

                    // TypeToken captures the full type for Gson, which parses the decrypted text
                    // as JSON of GsmResult.
                    val itemType = object : TypeToken<GsmResult>() {}.type
                    val response = Gson().fromJson<GsmResult>(rawResponse, itemType)
                    // Pair(true, GsmResult) reaches the activity's observer, which fills the
                    // number list and the operator spinner.
                    result.value = Pair(true, response)

                }

                // Network and other errors from the call go to appError, not result, so they do
                // not reach result's observers.
                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }

    //prepare new mobil sign request
    fun prepareMobileSign(resourceName: String, currentEvrakKey: Int, phoneNumber: String, operator: Operator) {

        loading.value = true

        // currentEvrakKey fills two consecutive constructor arguments; the operator's code and
        // name come from the Operator selected in the spinner.
        val param = PrepareMobileSignRequest(resourceName, currentEvrakKey, currentEvrakKey, phoneNumber, operator.operatorCode, operator.operatorName)

        // Only the exact string "permission" takes the Pys endpoint; every other resource name
        // goes to prepareMobileSign, and both branches handle their replies the same way.
        if(resourceName == "permission")    //pys
            apiClient.prepareMobileSignPys(encryptParamObject(param)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BaseResponse<PrepareMobileSignResponse>>{
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(t: BaseResponse<PrepareMobileSignResponse>) {

                    loading.value = false

                    if (t.resultCode != 200) {
                        result.value = Pair(false, t.resultDescription.addServerError())
                        return
                    }

                    //if success, get response data and set result live data.
                    val rawResponse = AESEncyption.decrypt(t.resultObjectEnc)

                    val itemType = object : TypeToken<PrepareMobileSignResponse>() {}.type
                    val response = Gson().fromJson<PrepareMobileSignResponse>(rawResponse, itemType)
                    result.value = Pair(true, response)
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
        else
        apiClient.prepareMobileSign(encryptParamObject(param))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<PrepareMobileSignResponse>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(t: BaseResponse<PrepareMobileSignResponse>) {

                    loading.value = false

                    if (t.resultCode != 200) {
                        result.value = Pair(false, t.resultDescription.addServerError())
                        return
                    }

                    //if success, get response data and set result live data.
                    val rawResponse = AESEncyption.decrypt(t.resultObjectEnc)

                    // Parsed into the same PrepareMobileSignResponse type as in the Pys branch.
                    val itemType = object : TypeToken<PrepareMobileSignResponse>() {}.type
                    val response = Gson().fromJson<PrepareMobileSignResponse>(rawResponse, itemType)
                    result.value = Pair(true, response)

                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }
}
